/*
 * Wraps one camera channel of a recording server as a set of loosely typed maps sent by the server
 * (prototype, access rights, live status, PTZ description) and answers typed questions about them.
 * Setters merge incoming maps into the stored ones key by key. Merging a prototype also rebuilds
 * the stream list that stream selection and main-stream lookup read. Most getters cast nested map
 * values directly; on a missing or wrongly typed value they catch the exception and return a
 * default such as false, -1, 0 or an empty string. Living status combines the center login state,
 * autonomy state and the status map into one ConnectionStatus number, which the icon, text and
 * recording-type getters then turn into UI values.
 */
package com.zendavel.qvr.qtshttp.qvrstation;

import android.graphics.Bitmap;
import android.util.Log;

import com.zendavel.qvr.R;
import com.zendavel.qvr.center.CenterSessionStore;
import com.zendavel.qvr.center.CenterTopology;
import com.zendavel.qvr.decoder.Codec;
import com.zendavel.qvr.fisheye.Dewarp;
import com.zendavel.qvr.uicomponent.RecBlockRange;
import com.lanmetro.common.library.util.QCL_PasswordEncode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QVRChannelEntry
{
    private String mParentServerID = "";
    private int mChannelOrder = -1;
    /**
     * -1 marks the order as unset, and getSourceOrder then falls back to the channel order.
     */
    private long mSourceOrder = -1;
    private String mChannelName = "";
    /**
     * Server-supplied channel description holding sections such as guid, manufacturer,
     * stream_info, fisheye, audio, auto_cruising and recording_status. Values are stored by
     * reference, so nested maps are shared with whoever supplied them.
     */
    private Map<String, Object> mChannelPrototype = new HashMap<>();
    private Map<String, Object> mChannelAccessRight = new HashMap<>();
    /**
     * Live status from the server. living_status and the in-process recording flags are read from
     * here, while configured recording modes come from the prototype.
     */
    private Map<String, Object> mChannelStatus = new HashMap<>();
    private Map<String, Object> mPTZPrototype = new HashMap<>();
    /**
     * Rebuilt by updateStreamInfo from stream_info.multi_stream_list, and read by hasStream,
     * getMainStream and getAutoSelectStreamId.
     */
    private ArrayList<QVRStreamEntry> mStreamEntries = new ArrayList<QVRStreamEntry>();
    protected ArrayList<RecBlockRange> mArrayListRecord = new ArrayList<>();

    public QVRChannelEntry( String parentServerID, int channelOrder, String channelName )
    {
        this( parentServerID, channelOrder, channelName, null );
    }

    public QVRChannelEntry( String parentServerID, int channelOrder, String channelName, Map< String, Object > channelPrototype )
    {
        mParentServerID = parentServerID;
        mChannelOrder = channelOrder;
        mChannelName = channelName;
        // A null prototype skips updateStreamInfo, so the stream list stays empty until
        // setChannelPrototype supplies one.
        if ( channelPrototype != null )
        {
            for ( Map.Entry< String, Object > entry : channelPrototype.entrySet() )
                mChannelPrototype.put( entry.getKey(), entry.getValue() );
            updateStreamInfo();
        }
    }

    @Override
    public String toString()
    {
        return getChannelName();
    }

    public String getParentServerUID()
    {
        return mParentServerID;
    }

    public int getChannelOrder()
    {
        return mChannelOrder;
    }

    public void setChannelOrder( int order )
    {
        mChannelOrder = order;
    }

    public String getChannelName()
    {
        return mChannelName;
    }

    public long getSourceOrder()
    {
        // Example: with the source order never set (-1) and channel order 3, the result is 3;
        // after setSourceOrder(10) it is 10.
        return mSourceOrder == -1 ? mChannelOrder : mSourceOrder;
    }

    public void setSourceOrder( long order )
    {
        mSourceOrder = order;
    }

    public String getGUID()
    {
        try
        {
            // guid takes precedence over channel_guid. A non-String value throws a
            // ClassCastException, which the catch turns into the empty string.
            if ( mChannelPrototype.get( "guid" ) != null )
                return ( String ) mChannelPrototype.get( "guid" );
            else if ( mChannelPrototype.get( "channel_guid" ) != null )
                return ( String ) mChannelPrototype.get( "channel_guid" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return "";
    }

    public String getUMSID()
    {
        try
        {
            // umsid is returned only when the manufacturer map holds umsid_undefined equal to 0. A
            // missing flag fails on unboxing, and that, like any other type mismatch, yields the
            // empty string.
            if ( mChannelPrototype.get( "manufacturer" ) != null )
            {
                String umsid = ( String ) ( ( Map ) mChannelPrototype.get( "manufacturer" ) ).get( "umsid" );
                int undefined = ( Integer ) ( ( Map ) mChannelPrototype.get( "manufacturer" ) ).get( "umsid_undefined" );
                if ( undefined == 0 )
                    return umsid;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return "";
    }

    public void setChannelPrototype( Map< String, Object > channelPrototype )
    {
        // Merges rather than replaces: keys absent from the new map keep their old values, and the
        // stream entries are rebuilt from the merged result.
        if ( channelPrototype != null )
        {
            for ( Map.Entry< String, Object > entry : channelPrototype.entrySet() )
                mChannelPrototype.put( entry.getKey(), entry.getValue() );
            updateStreamInfo();
        }
    }

    protected void updateStreamInfo()
    {
        try
        {
            // A non-zero multi_stream_ret returns before the clear, so previously built stream
            // entries stay in place. When the key is absent, the list is rebuilt.
            if ( mChannelPrototype.get( "multi_stream_ret" ) != null
                    && ( Integer ) mChannelPrototype.get( "multi_stream_ret" ) != 0 ) return;

            // The list is cleared before parsing, so a prototype without stream_info or
            // multi_stream_list leaves no streams. An exception midway leaves only the entries
            // parsed so far.
            mStreamEntries.clear();
            if ( mChannelPrototype.get( "stream_info" ) != null
                    && ( ( Map ) mChannelPrototype.get( "stream_info" ) ).get( "multi_stream_list" ) != null )
            {
                ArrayList streamlist = ( ArrayList ) ( ( Map ) mChannelPrototype.get( "stream_info" ) ).get( "multi_stream_list" );
                for ( int i = 0; i < streamlist.size(); i++ )
                {
                    Map stream = ( Map ) streamlist.get( i );
                    Object vidx = stream.get( "stream_id" );
                    Object vres = stream.get( "video_resolution" );
                    // Id and resolution are tested as Number, so any boxed numeric type a parser
                    // delivers is accepted. A stream lacking either is skipped alone instead of
                    // aborting the whole list.
                    if ( !( vidx instanceof Number ) || !( vres instanceof Number ) )
                    {
                        Log.w( "QVRChannelEntry", "stream " + i + " of " + getGUID() + " has no stream_id/video_resolution, skipped" );
                        continue;
                    }
                    QVRStreamEntry streamEntry = new QVRStreamEntry( ( ( Number ) vidx ).intValue(),
                            new Codec( ( String ) stream.get( "video_fcc" ) ),
                            ( ( Number ) vres ).intValue() );
                    mStreamEntries.add( streamEntry );
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public boolean hasStream( int streamIndex )
    {
        try
        {
            // Matches on the stream index taken from stream_id, not on the position in the list.
            for ( QVRStreamEntry stream : mStreamEntries )
            {
                if ( stream.getStreamIndex() == streamIndex )
                    return true;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    public void setPTZPrototype( Map< String, Object > PTZPrototype )
    {
        // Like the access and status setters, this merges key by key and ignores null. Unlike
        // setChannelPrototype, it triggers no rebuild.
        if ( PTZPrototype != null )
            for ( Map.Entry< String, Object > entry : PTZPrototype.entrySet() )
                mPTZPrototype.put( entry.getKey(), entry.getValue() );
    }

    public void setAccessPrototype( Map< String, Object > accessPrototype )
    {
        if ( accessPrototype != null )
            for ( Map.Entry< String, Object > entry : accessPrototype.entrySet() )
                mChannelAccessRight.put( entry.getKey(), entry.getValue() );
    }

    public void setStatusPrototype( Map< String, Object > statusPrototype )
    {
        if ( statusPrototype != null )
            for ( Map.Entry< String, Object > entry : statusPrototype.entrySet() )
                mChannelStatus.put( entry.getKey(), entry.getValue() );
    }

    public Map< String, Object > getStatusPrototype()
    {
        // Returns the internal map itself, so a caller's changes alter what getLivingStatus and
        // getRecordingStatus see.
        return mChannelStatus;
    }

    /**
     * Keys into the access-right map, read through getAccessRight.
     */
    public static final String ACCESS_RIGHT_PTZ = "ptz";
    public static final String ACCESS_RIGHT_AUDIO = "audio";
    public static final String ACCESS_RIGHT_PLAYBACK = "playback";
    public static final String ACCESS_RIGHT_EXPORT = "export";
    public static final String ACCESS_RIGHT_VIDEO = "video";
    public static final String ACCESS_RIGHT_ALARM = "alarm";
    public static final String ACCESS_RIGHT_BOOKMARK = "bookmark";

    public boolean getAccessRight( String accessType )
    {
        try
        {
            // An explicit entry wins. When the key is absent, a logged-in center session grants
            // the right, and otherwise it is denied. A non-Boolean value throws and yields false.
            if ( mChannelAccessRight.get( accessType ) != null )
                return ( Boolean ) mChannelAccessRight.get( accessType );
            else if ( CenterSessionStore.isLoggedIn() )
                return true;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    public boolean compareAccessRight( QVRChannelEntry compareEntry )
    {
        // Reads the other entry's private map directly and compares it against this one.
        return compareAccessRight( compareEntry.mChannelAccessRight );
    }

    public boolean compareAccessRight( Map< String, Object > accessRight )
    {
        // The check runs one way: the result is true when every Boolean entry of the given map
        // exists here with the same value. Non-Boolean entries and keys present only here are
        // ignored, and null counts as equal. Example: {ptz:true} against stored {ptz:true,
        // audio:false} gives true, while {audio:true} gives false.
        if ( accessRight != null )
        {
            try
            {
                for ( Map.Entry< String, Object > entry : accessRight.entrySet() )
                {
                    try
                    {
                        if ( entry.getValue() instanceof Boolean )
                        {
                            boolean value = ( Boolean ) entry.getValue();
                            if ( mChannelAccessRight.containsKey( entry.getKey() ) )
                            {
                                // A stored non-Boolean value throws here; the inner catch skips
                                // that key and the loop goes on.
                                if ( ( ( Boolean ) mChannelAccessRight.get( entry.getKey() ) ).booleanValue() != value )
                                    return false;
                            }
                            else
                                return false;
                        }
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Keys inside the prototype's recording_status map, the configured recording modes. The
     * RECORDING_STATUS keys below are read from live status instead.
     */
    public static final String RECORDING_TYPE_SCHEDULE = "schedule_rec_enabled";
    public static final String RECORDING_TYPE_ALARM = "alarm_rec_enabled";
    public static final String RECORDING_TYPE_MANUAL = "manual_rec_enabled";

    public boolean getRecordingType( String recordingType )
    {
        try
        {
            // A missing flag unboxes null and throws, and the catch turns that into false.
            if ( mChannelPrototype.get( "recording_status" ) != null )
                return ( Boolean ) ( ( Map ) mChannelPrototype.get( "recording_status" ) ).get( recordingType );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return false;
    }

    public int getCameraTypeIcon()
    {
        // PTZ is checked first, so a fisheye camera that also reports ptz_support gets the PTZ
        // icon.
        if ( this.isPTZSupport() )
        {
            return R.drawable.ic_camera_ptz;
        }
        else if ( this.isFisheye() )
        {
            return R.drawable.ic_camera_fisheye;
        }
        else
        {
            return R.drawable.ic_camera_security;
        }
    }

    /**
     * Keys inside the status map's recording_status, read by getRecordingStatus.
     */
    public static final String RECORDING_STATUS_SCHEDULE = "schedule_rec_in_process";
    public static final String RECORDING_STATUS_ALARM = "alarm_rec_in_process";
    public static final String RECORDING_STATUS_MANUAL = "manual_rec_in_process";

    public boolean getRecordingStatus( String recordingStatus )
    {
        try
        {
            if ( mChannelStatus.get( "recording_status" ) != null )
                return ( Boolean ) ( ( Map ) mChannelStatus.get( "recording_status" ) ).get( recordingStatus );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The numeric values, not the constants, are what getLivingStatus returns and what the switch
     * statements and livingStatusScore below compare against. Renumbering a constant therefore
     * changes all of them.
     */
    public enum ConnectionStatus
    {
        Ready( 0 ), Error( 1 ),
        WaitingForReconnect( 2 ),
        WaitingForConnect( 3 ),
        Stop( 4 ),
        WaitingForStop( 5 ),
        Connected( 6 ),
        Disconnected( 7 ),
        NoLicense( 8 ),
        ;

        private int nStatus;

        private ConnectionStatus( int nStatus )
        {
            this.nStatus = nStatus;
        }

        public int value()
        {
            return this.nStatus;
        }
    }

    public int getLivingStatus()
    {
        // Default when nothing else decides: 2 (WaitingForReconnect) for a logged-in center
        // session, and 8 (NoLicense) otherwise.
        boolean loggedIn = CenterSessionStore.isLoggedIn();
        int result = loggedIn ? ConnectionStatus.WaitingForReconnect.value() :
                ConnectionStatus.NoLicense.value();
        // Autonomy checks run only when logged in, and they override the status map: a recovering
        // parent server reports 2 and an offline one reports 7.
        try
        {
            // Autonomy Mode
            if ( loggedIn && CenterTopology.isAutonomyRecovering( getParentServerUID() ) )
            {
                return ConnectionStatus.WaitingForReconnect.value();
            }
            if ( loggedIn && CenterTopology.isAutonomyOffline( getParentServerUID() ) )
            {
                return ConnectionStatus.Disconnected.value();
            }

            // The main stream is only needed by the logged-out branch of resolveLivingStatus,
            // which matches a per-stream status by index.
            QVRStreamEntry mainStream = loggedIn ? null : this.getMainStream();

            Object living_status = mChannelStatus.get( "living_status" );
            Integer mainStreamIdx = null;
            if ( mainStream != null )
            {
                mainStreamIdx = mainStream.getStreamIndex();
            }

            return resolveLivingStatus( living_status, loggedIn, mainStreamIdx, result );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Interprets living_status in three shapes: a list of per-stream maps, a single map, or
     * anything else, which returns result unchanged. It reads no instance state and takes
     * everything as parameters.
     */
    static int resolveLivingStatus( Object living_status, boolean loggedIn,
                                    Integer mainStreamIdx, int result )
    {
        if ( living_status instanceof Iterable )
        {
            if ( loggedIn )
            {
                // Starting at Disconnected with score 0 means a list of only Disconnected entries
                // still returns 7, because has_status is set even when the score does not rise.
                // Example: statuses 2 and 6 score 2 and 6, giving 6; adding 8 gives 8, since
                // NoLicense scores highest.
                int strongest_status = ConnectionStatus.Disconnected.value();
                int max_score = livingStatusScore( strongest_status );
                boolean has_status = false;
                for ( Object item : ( ( Iterable ) living_status ) )
                {
                    if ( !( item instanceof Map ) )
                    {
                        continue;
                    }

                    Map map = ( Map ) item;
                    Integer connection_status = integerValue( map.get( "connection_status" ) );
                    int score = livingStatusScore( connection_status != null ? connection_status : -1 );
                    // Entries with a missing, non-numeric or unknown status (score -1) are ignored
                    // and do not set has_status.
                    if ( connection_status == null || score < 0 )
                    {
                        continue;
                    }

                    if ( score > max_score )
                    {
                        max_score = score;
                        strongest_status = connection_status;
                    }
                    has_status = true;
                }

                return has_status ? strongest_status : result;
            }
            else
            {
                // Without a main stream, index 0 is assumed. The first map whose idx equals it
                // supplies the status, and no match falls through to result.
                int livestreamid = mainStreamIdx != null ? mainStreamIdx : 0;
                for ( Object item : ( ( Iterable ) living_status ) )
                {
                    if ( !( item instanceof Map ) )
                    {
                        continue;
                    }

                    Map map = ( Map ) item;
                    Integer idx = integerValue( map.get( "idx" ) );
                    Integer connection_status = integerValue( map.get( "connection_status" ) );
                    if ( idx != null && connection_status != null && idx == livestreamid )
                    {
                        return connection_status;
                    }
                }
            }
        }
        else if ( living_status instanceof Map )
        {
            // A single map carries the status directly; a missing or non-numeric value falls
            // through to result.
            Integer connection_status = integerValue( ( ( Map ) living_status ).get( "connection_status" ) );
            if ( connection_status != null )
            {
                return connection_status;
            }
        }
        return result;
    }

    /**
     * Accepts any Number, truncating fractions so 6.0 becomes 6, and decimal strings such as "6".
     * Anything else, including null or "six", gives null.
     */
    private static Integer integerValue( Object value )
    {
        if ( value instanceof Number )
        {
            return ( ( Number ) value ).intValue();
        }
        if ( value instanceof String )
        {
            try
            {
                return Integer.parseInt( ( String ) value );
            }
            catch ( NumberFormatException ignored )
            {
                return null;
            }
        }
        return null;
    }

    public boolean getRecordingStatus()
    {
        // True when any of the three in-process flags is set. They are checked in the order alarm,
        // schedule, manual, and a missing flag counts as false.
        return getRecordingStatus( RECORDING_STATUS_ALARM )
                || getRecordingStatus( RECORDING_STATUS_SCHEDULE )
                || getRecordingStatus( RECORDING_STATUS_MANUAL );
    }

    public int getRetrieve()
    {
        try
        {
            // -1 stands for a missing or non-Integer retrieve value.
            if ( mChannelPrototype.get( "retrieve" ) != null )
                return ( Integer ) mChannelPrototype.get( "retrieve" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return -1;
    }

    public boolean isAudioRecordingSupport()
    {
        try
        {
            // A missing audio section, or a missing or non-Boolean flag, yields false.
            if ( mChannelPrototype.get( "audio" ) != null )
                return ( Boolean ) ( ( Map ) mChannelPrototype.get( "audio" ) ).get( "audio_recording_support" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isAudioOutSupport()
    {
        try
        {
            if ( mChannelPrototype.get( "audio" ) != null )
                return ( Boolean ) ( ( Map ) mChannelPrototype.get( "audio" ) ).get( "audio_out_support" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    public static final int AUDIO_FORMAT_AT_NULL = 0;   //                (0x00)
    public static final int AUDIO_FORMAT_AT_G726 = 1;   // G.726         (0x01)
    public static final int AUDIO_FORMAT_AT_G729 = 2;   // G.729         (0x02)
    public static final int AUDIO_FORMAT_AT_Q726 = 3;   // Q.726         (0x03)
    public static final int AUDIO_FORMAT_AT_G711ALaw = 4;   // G.711a        (0x04)
    public static final int AUDIO_FORMAT_AT_G711muLaw = 5;   // G.711mu       (0x05)
    public static final int AUDIO_FORMAT_AT_PCM = 6;   // PCM           (0x06)
    public static final int AUDIO_FORMAT_AT_AAC = 7;   // AAC           (0x07)
    public static final int AUDIO_FORMAT_AT_0AAC = 8;   // 0AAC          (0x08)
    public static final int AUDIO_FORMAT_AT_G7221 = 9;   // G.722.1       (0x09)
    public static final int AUDIO_FORMAT_AT_GSM_AMR = 10;  // GSM AMR       (0x0A)

    public int getAudioOutFormat()
    {
        try
        {
            // -1 when the audio section or audio_out_format is missing or not an Integer.
            if ( mChannelPrototype.get( "audio" ) != null )
                return ( Integer ) ( ( Map ) mChannelPrototype.get( "audio" ) ).get( "audio_out_format" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return -1;
    }

    public boolean isFisheye()
    {
        try
        {
            // A fisheye_type of -1 marks a non-fisheye channel; any other value, including 0,
            // counts as fisheye.
            if ( mChannelPrototype.get( "fisheye" ) != null )
                return ( ( Integer ) ( ( Map ) mChannelPrototype.get( "fisheye" ) ).get( "fisheye_type" ) ) != -1;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    public Dewarp.MountType getMountType()
    {
        try
        {
            // mount_type 1 maps to wall and 2 to ceiling. 0, 3, any other number and a missing
            // value all map to table. Non-fisheye channels get MT_UNKNOWN.
            if ( this.isFisheye() )
            {
                if ( mChannelPrototype.get( "fisheye" ) != null )
                {
                    Integer mountType = ( Integer ) ( ( Map ) mChannelPrototype.get( "fisheye" ) ).get( "mount_type" );
                    if ( mountType == null ) return Dewarp.MountType.MT_TABLE;
                    switch ( ( int ) mountType )
                    {
                        case 1:  //MT_Wall
                            return Dewarp.MountType.MT_WALL;
                        case 2:  //MT_Ceiling
                            return Dewarp.MountType.MT_CEILING;
                        case 3:  //MT_Table
                            return Dewarp.MountType.MT_TABLE;
                        default:
                        case 0:
                            return Dewarp.MountType.MT_TABLE;
                    }
                }
                else return Dewarp.MountType.MT_UNKNOWN;
            }
            else return Dewarp.MountType.MT_UNKNOWN;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return Dewarp.MountType.MT_UNKNOWN;
    }

    public boolean isPTZSupport()
    {
        try
        {
            if ( mPTZPrototype.get( "ptz_support" ) != null )
                return ( Boolean ) mPTZPrototype.get( "ptz_support" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Bit flags tested against the ptz_capability integer. OR them together to test several at
     * once through isCapabilitySupported.
     */
    public static final int PTZ_CAPABILITY_BITMASK_PAN = 0x01;
    public static final int PTZ_CAPABILITY_BITMASK_TILT = 0x02;
    public static final int PTZ_CAPABILITY_BITMASK_ZOOM = 0x04;
    public static final int PTZ_CAPABILITY_BITMASK_FOCUS = 0x08;
    public static final int PTZ_CAPABILITY_BITMASK_PRESET = 0x10;
    public static final int PTZ_CAPABILITY_BITMASK_HOME = 0x20;
    public static final int PTZ_CAPABILITY_BITMASK_SET_POS = 0x40;
    public static final int PTZ_CAPABILITY_CONTINUOUS_MOVE = 0x100;
    public static final int PTZ_CAPABILITY_CONTINUOUS_MOVE_X = 0x200;
    public static final int PTZ_CAPABILITY_BITMASK_AUTOFOCUS = 0x400;

    public boolean isContinuousPTZ()
    {
        try
        {
            // Either continuous-move bit is enough. Example: capability 0x205 has 0x200 set, so
            // the result is true.
            return ( getPTZCapbility() & ( PTZ_CAPABILITY_CONTINUOUS_MOVE ) ) != 0
                    || ( getPTZCapbility() & ( PTZ_CAPABILITY_CONTINUOUS_MOVE_X ) ) != 0;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isPTZPresetSupport()
    {
        try
        {
            if ( mPTZPrototype.get( "ptz_preset_info" ) != null )
            {
                // Preset support means a non-zero preset_number. A missing number throws and
                // yields false.
                return ( ( Integer ) ( ( Map ) mPTZPrototype.get( "ptz_preset_info" ) ).get( "preset_number" ) ) != 0;
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isPTZDirectionSupport()
    {
        // Pan or tilt alone suffices, unlike isCapabilitySupported with a combined mask, which
        // needs every bit.
        return isCapabilitySupported( PTZ_CAPABILITY_BITMASK_TILT ) || isCapabilitySupported( PTZ_CAPABILITY_BITMASK_PAN );
    }

    public int getPTZCapbility()
    {
        try
        {
            // 0 when the value is absent, so every capability test fails on a channel without
            // ptz_capability.
            if ( mPTZPrototype.get( "ptz_capability" ) != null )
                return ( Integer ) mPTZPrototype.get( "ptz_capability" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return 0;
    }

    public boolean isCapabilitySupported( int mask )
    {
        // All bits of mask must be set. Example: capability 0x07 with mask 0x03 gives true, but
        // with mask 0x0C it gives false because 0x07 & 0x0C is 0x04.
        return ( getPTZCapbility() & mask ) == mask;
    }

    public boolean isAutoCrusingEnabled()
    {
        try
        {
            if ( mChannelPrototype.get( "auto_cruising" ) != null )
                return ( Boolean ) ( ( Map ) mChannelPrototype.get( "auto_cruising" ) ).get( "enabled" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    public void setAutoCrusingEnable( boolean enable )
    {
        try
        {
            // Only updates an existing auto_cruising map, and sends nothing to the server. It
            // writes into the nested map held by the prototype, which may be the same object the
            // caller originally passed in.
            if ( mChannelPrototype.get( "auto_cruising" ) != null )
                ( ( Map ) mChannelPrototype.get( "auto_cruising" ) ).put( "enabled", enable );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public boolean isPTZAuthentication()
    {
        return getAccessRight( ACCESS_RIGHT_PTZ );
    }

    public boolean isAudioAuthentication()
    {
        return getAccessRight( ACCESS_RIGHT_AUDIO );
    }

    public boolean isPlaybackAuthentication()
    {
        return getAccessRight( ACCESS_RIGHT_PLAYBACK );
    }

    public boolean isSupportExportAuthentication()
    {
        try
        {
            // Reports whether the server sent an export right at all, whatever its value;
            // isExportAuthentication reads the value.
            return mChannelAccessRight.get( ACCESS_RIGHT_EXPORT ) != null;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isExportAuthentication()
    {
        return getAccessRight( ACCESS_RIGHT_EXPORT );
    }

    public boolean isLiveAuthentication()
    {
        return getAccessRight( ACCESS_RIGHT_VIDEO );
    }

    public ArrayList< String > getPresetInfoArray()
    {
        ArrayList< String > preset = new ArrayList< String >();
        try
        {
            if ( mPTZPrototype.get( "ptz_preset_info" ) != null )
            {
                // Each name goes through QCL_PasswordEncode.ezDecode. A missing preset_name_list
                // or a non-String name throws and returns the names decoded so far.
                ArrayList presetname_list = ( ArrayList ) ( ( Map ) mPTZPrototype.get( "ptz_preset_info" ) ).get( "preset_name_list" );
                for ( int i = 0; i < presetname_list.size(); i++ )
                    preset.add( QCL_PasswordEncode.ezDecode( ( String ) presetname_list.get( i ) ) );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return preset;
    }

    public ArrayList< String > getAutoCruisingList()
    {
        ArrayList< String > crousinglist = new ArrayList< String >();
        // Entries may be maps that point into the preset name list by preset_index, or strings
        // decoded directly. A map with a missing or too-large index is skipped. Example: preset
        // names [A, B] and list [{preset_index:1}, {preset_index:5}] give [B].
        ArrayList< String > presetlist = getPresetInfoArray();
        try
        {
            if ( mChannelPrototype.get( "auto_cruising" ) != null )
            {
                if ( ( ( Map ) mChannelPrototype.get( "auto_cruising" ) ).get( "auto_cruising_list" ) != null )
                {
                    ArrayList auto_cruising_list = ( ArrayList ) ( ( Map ) mChannelPrototype.get( "auto_cruising" ) ).get( "auto_cruising_list" );
                    for ( int i = 0; i < auto_cruising_list.size(); i++ )
                    {
                        Object crouse = auto_cruising_list.get( i );
                        // The per-entry catch means one malformed entry, such as one with a
                        // negative index, drops only that entry.
                        try
                        {
                            if ( crouse instanceof Map )
                            {
                                if ( ( ( Map ) crouse ).get( "preset_index" ) == null )
                                    continue;
                                int idx = ( Integer ) ( ( Map ) crouse ).get( "preset_index" );
                                if ( idx >= presetlist.size() )
                                    continue;
                                String crouse_idx = presetlist.get( idx );
                                crousinglist.add( crouse_idx );
                            }

                            if ( crouse instanceof String )
                                crousinglist.add( QCL_PasswordEncode.ezDecode( ( String ) crouse ) );
                        }
                        catch ( Exception e )
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return crousinglist;
    }

    public ArrayList< QVRStreamEntry > getStreamEntries()
    {
        // Returns the internal list itself, which updateStreamInfo clears and refills in place.
        return mStreamEntries;
    }

    public QVRStreamEntry getMainStream()
    {
        QVRStreamEntry mainStream = null;
        try
        {
            // The main stream's video_codec_id is matched against stream indexes. It may arrive as
            // Integer or Double; any other type or a missing id throws and yields null.
            if ( mChannelPrototype.containsKey( "stream_info" ) )
            {
                if ( ( ( Map ) mChannelPrototype.get( "stream_info" ) ).get( "main_stream" ) != null )
                {
                    Object mainStreamIdx = ( ( Map ) ( ( Map ) mChannelPrototype.get( "stream_info" ) ).get( "main_stream" ) ).get( "video_codec_id" );
                    int videocodecid = 0;
                    if ( mainStreamIdx instanceof Integer )
                        videocodecid = ( Integer ) mainStreamIdx;
                    else
                        videocodecid = ( ( Double ) mainStreamIdx ).intValue();
                    for ( int i = 0; i < mStreamEntries.size(); i++ )
                    {
                        mainStream = mStreamEntries.get( i );
                        if ( mainStream.getStreamIndex() == videocodecid )
                        {
                            break;
                        }
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return mainStream;
    }

    public static final int CHANNEL_RECORDING_STATUS_RECORDING = 0;
    public static final int CHANNEL_RECORDING_STATUS_NON_RECORDING = 1;
    public static final int CHANNEL_RECORDING_STATUS_ERROR = 2;
    public static final int CHANNEL_RECORDING_STATUS_UNKNOWN = -1;

    public int getChannelRecordingStatusType()
    {
        if ( isLiveAuthentication() )
        {
            int status = this.getLivingStatus();
            // 1, 7 and 8 are Error, Disconnected and NoLicense. Any other status defers to whether
            // a recording is in process.
            if ( status == 1 || status == 7 || status == 8 )
                return CHANNEL_RECORDING_STATUS_ERROR;
            else
            {
                return getRecordingStatus() ?
                        CHANNEL_RECORDING_STATUS_RECORDING : CHANNEL_RECORDING_STATUS_NON_RECORDING;
            }
        }
        // Without the live-video right, the channel is always reported as an error.
        return CHANNEL_RECORDING_STATUS_ERROR;
    }

    public static final int CHANNEL_CONNECTION_STATUS_ICON_NORMAL = 0;
    public static final int CHANNEL_CONNECTION_STATUS_ICON_ERROR = 1;
    public static final int CHANNEL_CONNECTION_STATUS_ICON_IDLE = 2;
    public static final int CHANNEL_CONNECTION_STATUS_ICON_CONNECTING = 3;
    public static final int CHANNEL_CONNECTION_STATUS_ICON_UNKNOWN = -1;

    public int getChannelConnectionStatusIconType()
    {
        if ( isLiveAuthentication() )
        {
            // Ready, WaitingForStop and Connected show normal; WaitingForReconnect and
            // WaitingForConnect show connecting; Stop shows idle. Everything else, including
            // unknown numbers, shows error.
            switch ( this.getLivingStatus() )
            {
                case 0:
                case 5:
                case 6:
                    return CHANNEL_CONNECTION_STATUS_ICON_NORMAL;
                case 1:
                    return CHANNEL_CONNECTION_STATUS_ICON_ERROR;
                case 2:
                case 3:
                    return CHANNEL_CONNECTION_STATUS_ICON_CONNECTING;
                case 4:
                    return CHANNEL_CONNECTION_STATUS_ICON_IDLE;
                case 7:
                    return CHANNEL_CONNECTION_STATUS_ICON_ERROR;
                case 8:
                default:
                    return CHANNEL_CONNECTION_STATUS_ICON_ERROR;
            }
        }
        return CHANNEL_CONNECTION_STATUS_ICON_ERROR;
    }

    public int getChannelStatusString()
    {
        if ( isLiveAuthentication() )
        {
            // Returns a string resource id. Ready, WaitingForStop and Connected all read as
            // connected, and unknown numbers fall to the no-license text.
            switch ( this.getLivingStatus() )
            {
                case 0:
                    return R.string.connected;
                case 1:
                    return R.string.error;
                case 2:
                case 3:
                    return R.string.connecting;
                case 4:
                    return R.string.idle;
                case 5:
                case 6:
                    return R.string.connected;
                case 7:
                    return R.string.disconnect;
                case 8:
                default:
                    return R.string.nolicense;
            }
        }
        return R.string.error;
    }

    // @brief :int getAutoSelectStreamId
    // @input :width
    // @output:StreamId (0 if the channel has no streams)
    public int getAutoSelectStreamId( int width )
    {
        // Width buckets: up to 299 maps to level 1, 300 to 499 to level 2, 500 to 799 to level 3,
        // 800 to 1599 to level 4, and anything larger to level 5. Stream resolutions are compared
        // on this same scale.
        int retstream = 0, resolution;

        if ( width <= 299 )
        {
            resolution = 1;
        }
        else if ( width <= 499 )
        {
            resolution = 2;
        }
        else if ( width <= 799 )
        {
            resolution = 3;
        }
        else if ( width <= 1599 )
        {
            resolution = 4;
        }
        else
        {
            resolution = 5;
        }

        // The -99 start lets the first stream be taken. After that, the loop prefers the closest
        // level at or above the target, and falls back to the closest level below only when none
        // is above. Example: width 640 gives level 3; streams at levels 5, 2 and 4, in that order,
        // pick 5, keep it over 2, then switch to 4. With only levels 1 and 2, level 2 wins.
        int gap = -99;
        try
        {
            for ( QVRStreamEntry stream : getStreamEntries() )
            {
                // An exact match sets retstream, and the gap checks below then set gap to 0, so
                // later streams do not replace it.
                if ( stream.getResolution() == resolution )
                {
                    retstream = stream.getStreamIndex();
                }
                int temp_gap = stream.getResolution() - resolution;
                if ( ( temp_gap < 0 ) == ( gap < 0 ) && Math.abs( temp_gap ) < Math.abs( gap ) )
                {
                    retstream = stream.getStreamIndex();
                    gap = temp_gap;
                }
                else if ( gap < 0 && temp_gap > gap )
                {
                    retstream = stream.getStreamIndex();
                    gap = temp_gap;
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return retstream;
    }

    // higher -> prior
    private static int livingStatusScore( int status )
    {
        // NoLicense outranks even Ready, so one unlicensed stream makes a logged-in channel report
        // NoLicense. Disconnected scores 0, and unknown codes score -1, which resolveLivingStatus
        // skips.
        switch ( status )
        {
            case 0:
                return 7; // Ready
            case 6:
                return 6; // Connected
            case 5:
                return 5; // WaitingForStop
            case 1:
                return 4; // Error
            case 3:
                return 3; // WaitingForConnect
            case 2:
                return 2; // WaitingForReconnect
            case 4:
                return 1; // Stop
            case 8:
                return 8; // NoLicense
            case 7:
                return 0; // Disconnected
            default:
                return -1;
        }
    }

    public Bitmap getChannelImage()
    {
        return null;
    }
}
