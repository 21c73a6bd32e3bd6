/*
 * Loads the native Converter library and wraps its compression calls. init() loads the library
 * once. A caller then either creates a native handle with create(), passes it to the static
 * compressData and frees it with destroy(), or uses the instance compressData, which needs no
 * handle. Both paths pad the input with fillBytes, allocate an output one eighth of the padded
 * size, and turn a nonzero native result into a CompressException.
 */
package com.baidu.aip.asr.java;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jni
{	 
	private static final Logger log = LoggerFactory.getLogger(Jni.class);
    /**
     * Set only after a successful load, so a failed init() is tried again on the next call.
     */
    private static boolean inited = false;
	private static int  AUDIO_CONVERTER_NULL_ERROR=101;
	private static int CONVERTER_OUTPUT_RESULT_NOT_EXPECTED=102; 
	private static int CONVERTER_ERROR_INPUT_ILLEAGAL = 1;
    private static int CONVERTER_ERROR_OUTPUT_BUFFER_TOO_SMALL = 2;
	
	public static boolean init() {
    	if(!inited) {
    		try {
    			log.info("libConverter.so try to load"); 
    			System.loadLibrary("Converter");//libConverter.so
    			log.info("libConverter.so loaded");
    			inited = true;
    		} catch (Exception | UnsatisfiedLinkError e) {
				e.printStackTrace();
				return false;
			}    		
    	}     	
    	return true;
    }
		 
    public static native long create();
    public static native void destroy(long pServer);
    public static native int compressDo(long pServer,byte[] in ,byte[] out);
    private static native int compress(byte[] in ,byte[] out);    
    
  
    public static byte[] compressData(long pServer,byte[] data) throws CompressException {
        data = fillBytes(data);
        byte[] output = new byte[data.length / 8];// 数据压缩
        int code = compressDo(pServer, data, output);// jni
        if (code == 0) {
            return output;
        } else {
            throw new CompressException("compress error ,code:" + code);
        }
        
    }
    
    public  byte[] compressData(byte[] data) throws CompressException {
        data = fillBytes(data);
        byte[] output = new byte[data.length / 8];// 数据压缩
        int code = compress(data, output);// jni
        if (code == 0) {
            return output;
        } else {
            throw new CompressException("compress error ,code:" + code);
        }
    }
    
    /**
     * 用 0 将数据补齐到 160 字节的整数倍
     */
    private static byte[] fillBytes(byte[] data){
        int len = data.length;
        if (data.length % 160 > 0) {            
            // For 300 bytes, 300 % 160 = 140, so the copy holds 300 + 160 - 140 = 320 bytes with a
            // zero-filled tail and the output buffer is 40 bytes; empty input stays empty.
            byte[] ndata = new  byte[len + 160 - data.length % 160];
            System.arraycopy(data, 0, ndata, 0, data.length);
            data = ndata;
        }
        return data;
    }   
    

}
