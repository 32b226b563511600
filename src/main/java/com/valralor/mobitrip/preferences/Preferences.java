package com.valralor.mobitrip.preferences;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simpleframework.xml.Serializer;

/**
 * This class holds all global preferences and logic to fire updates when
 * some properties change.
 */
public class Preferences {

    /** Contains last listener identifier value. */
    protected static int propertyIdCounter = 3;

    /** Contains last Action listener identifier value. */
    protected static int actionIdCounter = 3;

    /**
     * Identifier of action that resets the configuration to default values.
     */
    public static final int RESET_CONFIGURATION = 0;

    /**
     * Identifier of action that resets the hint configuration to default
     * values.
     */
    public static final int RESET_HINT_CONFIGURATION = 1;

    /**
     * Identifier of action that shows the calibration dialog.
     */
    public static final int SHOW_CALIBRATION_DIALOG = 2;

    /**
     * Cached serializer instance.
     */
    private static Serializer serializer = AppUtils.getSerializer();

    /**
     * Copy-on-write lists let a listener register or deregister while a notification loop is
     * running, without a ConcurrentModificationException; each loop sees the list as it was when
     * iteration began.
     */
    protected transient List<ActionListener> actionListeners;

    protected transient List<ConfigurationListener> configurationListeners;

    /**
     * While true, property ids and action ids are queued rather than delivered. Volatile because
     * fireAction reads it without holding the lock.
     */
    private volatile boolean buffer = false;
    
    /**
     * While true, flushBuffer does nothing, so queued events are held until setFreez is called
     * with freez false.
     */
    private volatile boolean freez = false;

    /**
     * Duplicates are kept, so a property changed three times while buffered is reported three
     * times when flushed, in arrival order.
     */
    private List<Integer> bufferedProperties = new ArrayList<Integer>();

    /**
     * Only the action id is queued; the parameters passed to fireAction are dropped, so listeners
     * receive an empty parameter array when the buffer is flushed.
     */
    private List<Integer> bufferedActions = new ArrayList<Integer>();

    {
        actionListeners = new CopyOnWriteArrayList<ActionListener>();
        configurationListeners = new CopyOnWriteArrayList<ConfigurationListener>();
    }

    public Preferences() {

    }

    /**
     * Add action listener to set.
     * 
     * @param actionListener
     *            non null listener instance.
     */
    public void registerActionListener(ActionListener actionListener) {
        if (actionListener != null) {
            actionListeners.add(actionListener);
        }
    }

    /**
     * Removes action listener from set.
     * 
     * @param actionListener
     *            listener instance to remove from set.
     */
    public void deregisterConfigurationActionListener(
            ActionListener actionListener) {
        actionListeners.remove(actionListener);
    }

    /**
     * @return list of action listeners.
     */
    public List<ActionListener> getConfigurationActionListeners() {
        return actionListeners;
    }

    /**
     * Invoke action that executes every registered {@link ActionListener}
     * with specified identifier.
     * 
     * @param actionId
     *            identifier.
     * @param parameters
     *            optional parameters passed to listeners.
     */
    public void fireAction(int actionId, Object... parameters) {
        // This method is not synchronized, so an action fired from another thread can reach the
        // plain ArrayList while flushBuffer is iterating over it.
        if(buffer) {
        	bufferedActions.add(actionId);
        } else {
        	for (ActionListener actionListener : actionListeners) {
                actionListener.onActionExecution(actionId, parameters);
            }
        }
    }

    /**
     * Register a configuration listener.
     * 
     * @param configurationListener
     *            non null object.
     */
    public void registerConfigurationListener(
            ConfigurationListener configurationListener) {
        if (configurationListener != null) {
            configurationListeners.add(configurationListener);
        }
    }

    /**
     * Removes registered listener from set.
     * 
     * @param configurationListener
     *            instance to remove.
     */
    public void deregisterConfigurationListener(
            ConfigurationListener configurationListener) {
        configurationListeners.remove(configurationListener);
    }

    /** Invoke all registered listener for given property id. */
    synchronized void notifyConfigurationListener(int propertyId) {
        // Synchronized so queuing a property cannot interleave with flushBuffer reading the same
        // list.
        if (buffer) {
            bufferedProperties.add(propertyId);
        } else {
            for (ConfigurationListener listener : configurationListeners) {
                listener.onPropertyUpdate(propertyId);
            }
        }

    }

    /**
     * Notification event disable. Events might be buffered or not.
     * 
     * @param freez
     * @param buffer
     */
    public synchronized void setFreez(boolean freez, boolean buffer) {
        // Both flags are set before flushing, so passing freez false and buffer true still
        // delivers everything queued so far and ends with buffer cleared.
        this.freez = freez;
        this.buffer = buffer;
        if (!freez) {
            flushBuffer();
        }
    }

    /**
     * Flushes buffered properties and actions unless notifications are frozen.
     */
    private synchronized void flushBuffer() {
    	if(!freez) {
    		// Buffering must be off before replaying; otherwise notifyConfigurationListener and
    		// fireAction would append to the lists being iterated, and the loop would never end.
    		buffer = false;
            // Properties are always delivered before actions, whatever order they arrived in.
            for (int propertyId : bufferedProperties) {
                notifyConfigurationListener(propertyId);
            }
            for (int actionId : bufferedActions) {
                fireAction(actionId);
            }
            // Cleared only after both loops finish; a listener exception escapes before this point
            // and leaves the queues intact.
            bufferedActions.clear();
            bufferedProperties.clear();
    	}
    }

    /**
     * Save configuration object to single default XML file.
     */
    synchronized boolean saveObjectToFile(String fileName) {
        return saveObjectToFile("", fileName);
    }

    /**
     * Save configuration object to single default XML file from application
     * home directory.
     * 
     * @param fileName
     *            filename without full path part.
     */
    synchronized boolean saveObjectToFile(String tabSuffix, String fileName) {
        FileWriter writer = null;
        boolean success = false;
        try {
            // The file path is APPLICATION_DIR + "/" + tabSuffix + fileName, so tabSuffix acts as
            // a file-name prefix, not a directory, unless it ends with a separator.
            File configurationFile = new File(DirUtils.APPLICATION_DIR + "/"
                    + tabSuffix + fileName);
            // The old file is deleted first because "rw" mode does not truncate; a shorter XML
            // would otherwise leave stale trailing bytes. Nothing is checked if the delete fails.
            configurationFile.delete();
            FileDescriptor fd = new RandomAccessFile(configurationFile, "rw")
                    .getFD();
            writer = new FileWriter(fd); 
            serializer.write(this, writer);
            // Set only after the serializer returns; any exception leaves the result false and the
            // file may be left partly written.
            success = true;
        } catch (Exception e) {
            MTLog.e(AppUtils.getTag(this), "Configuration save failed", e); //$NON-NLS-1$
        } finally {
            AppUtils.closeWriter(writer);
        }
        return success;
    }

    /**
     * Load configuration object from single default XML file.
     */
    synchronized boolean loadObjectFromFile(String fileName) {
        return loadObjectFromFile("", fileName); //$NON-NLS-1$
    }

    /**
     * Load configuration object from single default XML file.
     * 
     * @param fileName
     *            file name relative to application home.
     */
    synchronized boolean loadObjectFromFile(String tabSuffix, String fileName) {
        FileInputStream inputStream = null;
        boolean success = false;
        // The previous buffering state is restored in finally, so a load inside an existing
        // buffered section keeps buffering afterwards.
        boolean oldBufferValue = buffer;
        try {
            // Setters called by the serializer while it fills this object are queued, so listeners
            // see no partly loaded configuration and are told only once reading succeeds.
            buffer = true;
            FileDescriptor fd = new RandomAccessFile(DirUtils.APPLICATION_DIR
                    + "/" + tabSuffix + fileName, "r").getFD();
            inputStream = new FileInputStream(fd);
            serializer.read(this, inputStream);
            // Not reached on failure; the events queued during a failed read stay in the lists
            // until the next flush.
            flushBuffer();
            success = true;
        } catch (FileNotFoundException e) {
            // A missing file is logged at info level as an expected first-run case, and false is
            // returned.
            MTLog
                    .i(
                            AppUtils.getTag(this),
                            "Configuration file not found", e); //$NON-NLS-1$
        } catch (Throwable e) {
            MTLog.e(AppUtils.getTag(this), "Configuration load failed", e); //$NON-NLS-1$
        } finally {
            buffer = oldBufferValue;
            AppUtils.closeStream(inputStream);
        }
        return success;
    }

}
