/*
 * Runs a native ffmpeg library from Java. A command string is split into arguments, its
 * placeholders are replaced with real paths, and the native run executes it while its standard
 * output is redirected into a progress file. getProgress reads the last line of that file, so
 * progressFilePath is static state that every instance and the static helpers share.
 */
package com.mivoro;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class FFmpeg {
	
	private native boolean run(String[] cmd);
	private native boolean cont();
	private native boolean cancel();
	private native boolean pause();
	private static native boolean redirectSTDOUT(String[] path);
	private static native void closeSTDOUT();
	
	private static String progressFilePath = "/tmp/render_progress.txt";
	
	static{
		// If any load fails with UnsatisfiedLinkError, the two ffmpeg libraries are loaded again
		// without the C++ runtime library.
		try{
			System.loadLibrary("gnustl_shared");
			System.loadLibrary("ffmpeg");
			System.loadLibrary("ffmpeg_interface");
		}catch(UnsatisfiedLinkError ex){
			ex.printStackTrace();
			System.loadLibrary("ffmpeg");
			System.loadLibrary("ffmpeg_interface");
		}catch(ExceptionInInitializerError ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Walks the file backwards one byte at a time, collects the bytes, and stops before the
	 * lineCount-th line break that is not part of the final terminator; the collected bytes are
	 * then reversed. For "p : 0.25 : q\nr : 0.5 : s\n" with lineCount 1, it returns "r : 0.5 :
	 * s\n", keeping the trailing newline. An empty file gives "" and an I/O failure gives null.
	 */
	public static String readLastLine(File aFile, final int lineCount) {
		RandomAccessFile rndFile = null;
		int count=0;
		try {
			rndFile = new RandomAccessFile(aFile, "r");
	        long lastIndex = rndFile.length() - 1;
	        StringBuilder sb = new StringBuilder();
	        
	        for (long filePointer = lastIndex; filePointer != -1; filePointer--) {
	            rndFile.seek(filePointer);
	            byte readByte = rndFile.readByte();

	            if (readByte == '\n') {
	                if (filePointer < lastIndex) {
	                    count++;
	                }
	            } else if (readByte == '\r') {
	                // A '\r' in the last two bytes belongs to a closing "\r\n", so it is not
	                // counted.
	                if (filePointer < lastIndex - 1) {
	                    count++;
	                }
	            }
	            if(count>=lineCount){
	            	break;
	            }
	            sb.append((char) readByte);
	        }

	        String lastLine = sb.reverse().toString();
	        Log.e("FFMpeg","LAST_LINE : " + lastLine);
	        return lastLine;
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        return null;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    } finally {
	        if (rndFile != null)
	            try {
	                rndFile.close();
	            } catch (IOException e) {
	            }
	    }
	}
	
	/**
	 * Any file already at the new path is deleted, so output from an old render is not read as
	 * progress.
	 */
	public static void setProgressFilePath(String path){
		progressFilePath = path;
		deleteProgressFile();
	}
	
	public static void deleteProgressFile(){
		File file = new File(progressFilePath);
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * Returns the middle field of the last line when that line splits on " : " into exactly three
	 * parts. It returns 0 when the file is missing, empty or shaped differently.
	 */
	public static double getProgress(){
		File file = new File(progressFilePath);
		if(file.exists()){
			
			String lastLine = readLastLine(file, 1);
			if(lastLine==null || lastLine.isEmpty()){
				return 0;
			}
			String[] split = lastLine.split(" : ");
			if(split.length==3){
				return Double.valueOf(split[1].trim());
			}
		}
		return 0.0;
	}
	
	public void cancelRender(){
		cancel();
	}
	public void resumeRender(){
		cont();
	}
	public void pauseRender(){
		pause();
	}
	
	/**
	 * Empty pieces left by repeated spaces are dropped so they do not become empty arguments. No
	 * quoting is understood, so an argument cannot contain a space.
	 */
	public boolean runWithReplacements(String source,String srcPath, String tgtPath){
		String[] split = source.split(" ");
		ArrayList<String> list= new ArrayList<String>();
		for(int i=0;i<split.length;i++){
			if(!split[i].isEmpty()){
				list.add(split[i]);
			}
		}
		String[] cmd = list.toArray(new String[0]);
		replacePlaceholders(cmd,srcPath,tgtPath);
		return runCommand(cmd);
	}
	
	/**
	 * Rewrites, in place, each token that starts with SOURCE or TARGET to the given path plus the
	 * text after the six-letter keyword. For example, "TARGET.mp4" with tgtPath "/x/out" becomes
	 * "/x/out.mp4".
	 */
	private void replacePlaceholders(String[] cmd, String srcPath, String tgtPath) {
		for(int i=0;i<cmd.length;i++){
			String suffix = "";
			if(cmd[i].startsWith("SOURCE")){
				if(cmd[i].length()>6){
					suffix = cmd[i].substring(6);
				}
				cmd[i] = srcPath+suffix;
			}
			if(cmd[i].startsWith("TARGET")){
				if(cmd[i].length()>6){
					suffix = cmd[i].substring(6);
				}
				cmd[i] = tgtPath+suffix;
			}
		}
		
	}

	public boolean runCommand(String[] cmd){
		// The native run takes an argv-style array, so "ffmpeg" fills slot 0 as the program name.
		String[] exec = new String[cmd.length+1];
		exec[0]="ffmpeg";
		System.arraycopy(cmd, 0, exec, 1, cmd.length);
		// The old progress file is removed first, so getProgress reports 0 until the new run
		// writes output.
		File file = new File(progressFilePath);
		if(file.exists()){
			file.delete();
		}
		
		// The redirect runs on its own thread. run is called on the caller's thread once the
		// redirect is in place, and closeSTDOUT follows once it returns.
		Thread logThread = new Thread(){
			@Override
			public void run(){
				FFmpeg.redirectSTDOUT(new String[]{progressFilePath});
			}
		};
		logThread.start();
		// If the join is interrupted, the interruption is ignored and the run still starts.
		try {
			logThread.join();
		} catch (InterruptedException e) {
		}
		boolean retVal = run(exec);
		FFmpeg.closeSTDOUT();
		return retVal;
	}
}
