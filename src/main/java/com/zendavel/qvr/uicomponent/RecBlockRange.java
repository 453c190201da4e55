/*
 * Represents an inclusive span between two long bounds for one channel GUID and stream, tagged
 * with a recording type. The static exclusive and union combine two spans into a new object and
 * return null when channel or stream differ. Color and normal checks delegate to RecBlock by type.
 */
package com.zendavel.qvr.uicomponent;

public class RecBlockRange {

    protected String mChannelGUID;
    protected int mStream;

    protected long mLower;
    protected long mUpper;

    protected int mType = RecBlock.Recording_Type_No_Recording;

    public RecBlockRange( String channelGUID, int stream, long x, long y, int type )
    {
        mChannelGUID = channelGUID;
        mStream = stream;
        // Bounds are reordered so that mLower <= mUpper whatever order x and y arrive in; (30, 10)
        // stores 10 and 30.
        mLower = Math.min( x, y );
        mUpper = Math.max( x, y );

        mType = type;
    }

    public int getStream()
    {
        return mStream;
    }

    public long getLower()
    {
        return mLower;
    }

    public long getUpper()
    {
        return mUpper;
    }

    public int getType() { return mType; }

    public String getChannelGUID() {return mChannelGUID; }

    /**
     * Both ends are inclusive; IsInBlock applies the identical test.
     */
    public boolean IsInBounds( long targetLower )
    {
        return ( targetLower >= mLower && targetLower <= mUpper );
    }

    public boolean IsInBlock( long targetLower )
    {
        return ( targetLower >= mLower && targetLower <= mUpper );
    }

    // Returns the overlapping part of both ranges, typed as curBlockRange, or null if they cannot be intersected
    public static RecBlockRange exclusive(RecBlockRange curBlockRange, RecBlockRange nextBlockRange)
    {
        if( curBlockRange.mChannelGUID.compareTo( nextBlockRange.mChannelGUID ) != 0 || curBlockRange.mStream != nextBlockRange.mStream)
            return null;

        // The three bound checks together detect any overlap: either end of next inside cur, or
        // cur starting inside next, which covers next enclosing cur.
        if(   ! curBlockRange.IsInBounds( nextBlockRange.getLower() )
                && ! curBlockRange.IsInBounds( nextBlockRange.getUpper() )
                && ! nextBlockRange.IsInBounds( curBlockRange.getLower() )
                && curBlockRange.getType() != nextBlockRange.getType() )
            return null;

        // Takes the larger lower and the smaller upper; cur [10, 20] with next [15, 30] gives [15,
        // 20].
        RecBlockRange result = new RecBlockRange( curBlockRange.mChannelGUID, curBlockRange.mStream, Math.max( curBlockRange.getLower(), nextBlockRange.getLower() ), Math.min( curBlockRange.getUpper(), nextBlockRange.getUpper() ), curBlockRange.getType() );
        return result;
    }


    public static RecBlockRange union(RecBlockRange curBlockRange, RecBlockRange nextBlockRange)
    {
        if( curBlockRange.mChannelGUID.compareTo( nextBlockRange.mChannelGUID ) != 0 || curBlockRange.mStream != nextBlockRange.mStream)
            return null;

        // Only spans of the same type merge.
        if( curBlockRange.getType() != nextBlockRange.getType())
            return null;

        // Inclusive bounds make touching spans count: [10, 20] and [20, 30] merge to [10, 30],
        // while [10, 20] and [21, 30] give null.
        if( !curBlockRange.IsInBounds( nextBlockRange.getLower() ) && !curBlockRange.IsInBounds( nextBlockRange.getUpper() ) && !nextBlockRange.IsInBounds( curBlockRange.getLower() ) )
            return null;
        RecBlockRange result = new RecBlockRange( curBlockRange.mChannelGUID, curBlockRange.mStream, Math.min( curBlockRange.getLower(), nextBlockRange.getLower() ), Math.max( curBlockRange.getUpper(), nextBlockRange.getUpper() ), curBlockRange.getType() );
        return result;
    }

    public int getColor() {return RecBlock.getColor(mType);}
    public boolean isNormal() {
        return RecBlock.isNormal(mType);
    }

}
