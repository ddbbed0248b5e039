/*
 * Reads playback flags from a MediaPlayer's metadata through reflection, finding each method by
 * name at run time. captureMetadata stores the result in a single static field shared by all
 * callers, and isAvailable reports whether that worked. getFlag and hasFlag then call getBoolean
 * and has on the stored object with a flag id. Both dereference the stored object, so call
 * captureMetadata and check isAvailable first.
 */
package video.format.converter.view;

import android.media.MediaPlayer;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class PlayerMetadata {
    private static Object metadata;
    
    /**
     * Matches by name only, so with overloads the first one getDeclaredMethods lists is taken, and
     * that order is unspecified.
     */
    private static Method getMetadataMethod() {
        Class<MediaPlayer> clazz = MediaPlayer.class;
        
        for (Method m : clazz.getDeclaredMethods()) {
	        if (TextUtils.equals(m.getName(), "getMetadata")) {
	        	return m;
	        }
        }
        
        return null;
    }
    
    private static Method getHasMethod(Class<?> clazz) {
        for (Method m : clazz.getDeclaredMethods()) {
            if (TextUtils.equals(m.getName(), "has")) {
            	return m;
            }
        }
       
        return null;
    }

    private static Method getBooleanMethod(Class<?> clazz) {
        for (Method m : clazz.getDeclaredMethods()) {
            if (TextUtils.equals(m.getName(), "getBoolean")) {
            	return m;
            }
        }
       
        return null;
    }

    /**
     * Invokes with two false arguments. If the method is missing or invocation throws, metadata is
     * left null, so isAvailable then reports false.
     */
    public static void captureMetadata(MediaPlayer player) {
        Method m = getMetadataMethod();
        if (m == null) {
            metadata = null;
            return;
        }
        m.setAccessible(true);
        
        try {
        	metadata = m.invoke(player, false, false);
        	return;
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        metadata = null;
    }
    
    /**
     * Looks up getBoolean on the stored object's runtime class on each call. Invocation failures
     * give false, which cannot be told apart from a flag that is off.
     */
    public static boolean getFlag(int flagId) {
        Method m = getBooleanMethod(metadata.getClass());
        
        try {
        	Object result = m.invoke(metadata, flagId);
        	return (Boolean) result;
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        
        return false;
    }
        
    public static boolean isAvailable() {
    	return metadata != null;
    }
    
    /**
     * Uses the same lookup and failure handling as getFlag, but asks whether the flag is present
     * at all.
     */
    public static boolean hasFlag(int flagId) {
        Method m = getHasMethod(metadata.getClass());

        try {
        	Object result = m.invoke(metadata, flagId);
        	return (Boolean) result;
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        } catch (InvocationTargetException e) {
        	e.printStackTrace();
        }
        
        return false;
    }
}
