/*
 * Builds the Spring context from commons/exception-logging.xml and takes its MobitripDAO bean. It
 * then checks that a runtime exception from the bean is logged once on the ExceptionLogging logger
 * and still reaches the caller. An in-memory appender collects the events; it is attached before
 * the context starts and removed in the finally block so later tests do not see it.
 */
package com.valralor.mobitrip.commons.aspects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.valralor.mobitrip.commons.db.MobitripDAO;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ExceptionLoggingTest {

	@Test
	public void logsRuntimeExceptionFromTheDaoAndLetsItThrough() {
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				events.add(event);
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(ExceptionLogging.class).addAppender(appender);
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("commons/exception-logging.xml");
		try {
			final MobitripDAO dao = context.getBean(MobitripDAO.class);
			// packet ids are positive: the DAO throws IllegalArgumentException
			IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> dao.getPacketDef(0));
			assertEquals(1, events.size());
			assertEquals(Level.ERROR, events.get(0).getLevel());
			// The logged message is the exception object itself, not its text.
			assertSame(thrown, events.get(0).getMessage());
		} finally {
			context.close();
			Logger.getLogger(ExceptionLogging.class).removeAppender(appender);
		}
	}
}
