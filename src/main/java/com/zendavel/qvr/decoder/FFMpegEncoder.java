/*
 * Wraps one native audio encoder handle: the constructor creates it, EncodeAudio passes buffers
 * through it under this object's lock, and Close releases it. After a thrown exception other than
 * OutOfMemoryError, the handle is released and recreated with the stored output type so later
 * calls can continue.
 */
package com.zendavel.qvr.decoder;

import android.util.Log;

public class FFMpegEncoder
{
    public final static String TAG = "FFMpegEncoder";
    
    private native int Log(boolean bLog);
    private native int Init(int nAudioOutputType);
    private native int Release(int nHandle);

    // Returns: >0 = success
    private native int EncodeAudio(int nHandle, int nType, byte[] in, int nInputLen, byte[] out, int out_size);

    private int nHandle = 0;
    private int mAudioOutputType = 0;
    
    static {
    	try
    	{
            System.loadLibrary("media-jni");
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e(TAG, "WARNING: Could not load native library: " + e.getMessage());
        }
    }
    

    public FFMpegEncoder(int nAudioOutputType) {
    	
    	int ret = -1;
    	ret = Log(false);
    	
    	mAudioOutputType = nAudioOutputType;
    	ret = Init(nAudioOutputType);
    	
    	// A non-positive Init result leaves nHandle at 0, which Close then treats as nothing to
    	// release.
    	if (ret>0)
    	{
    		nHandle = ret;
    	}

	}
    
    public int EncodeAudio(int nAudioDataLen, byte[] audioInput_buf, int bufsize, byte[] audioOutput_buf)
    {
    	// Stays -1 only when the native call throws; otherwise the native result is returned,
    	// positive or not.
    	int ret = -1;
    	
    	try {
    		synchronized (this)
        	{	
    			ret = EncodeAudio(nHandle, nAudioDataLen, audioInput_buf, bufsize, audioOutput_buf, audioOutput_buf.length);
        		if (ret>0)
        		{
        			return ret;
        		}
        	}
        }
        catch(OutOfMemoryError e)
        {
        	System.gc();
        	Log.d(TAG, "Audio: Out Of Memory Error");
        }
        catch(RuntimeException e)
        {
        	Log.d(TAG, "Aduio: Exception");
        	e.printStackTrace();
        	// Same lock as encoding, so no encode runs on the handle while it is swapped.
        	synchronized (this)
			{	
        		if (nHandle>0)
        		{
        			Release(nHandle);
        			nHandle = 0;
        		}
        		int newHandle = Init(mAudioOutputType);
        		if (newHandle>0)
        		{
        			nHandle = newHandle;
        		}
			}
        }
		catch(Exception e)
        {
        	e.printStackTrace();
        	synchronized (this)
			{	
        		if (nHandle>0)
        		{
        			Release(nHandle);
        			nHandle = 0;
        		}
        		int newHandle = Init(mAudioOutputType);
        		if (newHandle>0)
        		{
        			nHandle = newHandle;
        		}
			}
        }
        return ret;
    }
    
    
    public void Close()
    {
    	// Holding this lock makes Close wait for an encode in progress; zeroing the handle makes a
    	// repeat Close do nothing.
    	synchronized (this)
    	{
    		if (nHandle>0)
    		{
    			Release(nHandle);
    			nHandle = 0;
    		}
    	}
    }

    @Override
    protected void finalize() throws Throwable
    {
		Close();
		super.finalize();
    }
}
