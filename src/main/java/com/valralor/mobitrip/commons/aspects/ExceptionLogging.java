package com.valralor.mobitrip.commons.aspects;

import org.apache.log4j.Logger;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Service;

@Aspect    
@Service    
public class ExceptionLogging {    
	
	private static final Logger log = Logger.getLogger(ExceptionLogging.class);    
	
	/**
	 * Logs every RuntimeException thrown from matched methods under com.valralor.mobitrip packages;
	 * the exception still propagates to the caller.
	 */
	@AfterThrowing(pointcut = "execution(* com.valralor.mobitrip*..*.*(..))", throwing = "ex")    
	public void logException(RuntimeException ex){    
		log.error(ex);
	}
}
