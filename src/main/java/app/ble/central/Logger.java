/*
 * Writes a verbose log line that starts with the simple class name and method name of whoever
 * called log.
 */
package app.ble.central;

import android.util.Log;

public class Logger {
    public static void log(String tagName, Object text){
        try {
            // Thrown only to capture a stack trace. Element 1 is log's caller, so a call from
            // GattManager.connect logs "GattManager.connect() ---> text".
            throw new Exception("Exception in logging data"); //obtain current execution context

        } catch (Exception ex) {
            String fullClassName = ex.getStackTrace()[1].getClassName();
            String className = fullClassName.substring(fullClassName.lastIndexOf(".")+1,fullClassName.length());

            Log.v(tagName,className+"."+ex.getStackTrace()[1].getMethodName()+"() ---> "+text);
        }
    }
}
