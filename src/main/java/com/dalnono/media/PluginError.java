package com.dalnono.media;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * This class contains all the plugin error codes.
 */
public final class PluginError {

    /*----------- DalnoNo Pro Plugin errors -----------*/

    // Channel handling errors
    /**
     * CHANNEL NOT CREATED
     */
    public static final int CHANNEL_NOT_CREATED = 8013;
    /**
     * MAX ACTIVE CHANNELS REACHED
     */
    public static final int MAX_ACTIVE_CHANNELS_REACHED = 8014;
    /**
     * CHANNEL NOT VALID
     */
    public static final int CHANNEL_NOT_VALID = 8002;
    // Channel functions errors
    /**
     * ALREADY LISTENING
     */
    public static final int ALREADY_LISTENING = 8012;
    /**
     * FUNC NOT SUPPORTED
     */
    public static final int FUNC_NOT_SUPPORTED = 8003;
    /**
     * INVALID LISTNR
     */
    public static final int INVALID_LISTNR = 8004;
    /**
     * INVALID ARGUMENT
     */
    public static final int INVALID_ARGUMENT = 8005;
    /**
     * INVALID PACSIZE
     */
    public static final int INVALID_PACSIZE = 8010;
    /**
     * INVALID PLFREQ
     */
    public static final int INVALID_PLFREQ = 8008;
    /**
     * INVALID PLNAME
     */
    public static final int INVALID_PLNAME = 8007;
    /**
     * INVALID PLTYPE
     */
    public static final int INVALID_PLTYPE = 8009;
    /**
     * INVALID PORT NMBR
     */
    public static final int INVALID_PORT_NMBR = 8006;
    /**
     * NOT SUPPORTED
     */
    public static final int NOT_SUPPORTED = 8011;
    /**
     * PORT NOT DEFINED
     */
    public static final int PORT_NOT_DEFINED = 8001;
    /**
     * ENABLE IPV6 FAILED
     */
    public static final int ENABLE_IPV6_FAILED = 8039;
    /**
     * SENDING
     */
    public static final int SENDING = 8038;
    /**
     * INIT FAILED WRONG EXPIRY
     */
    public static final int INIT_FAILED_WRONG_EXPIRY = 8037;
    /**
     * STILL PLAYING PREV DTMF
     */
    public static final int STILL_PLAYING_PREV_DTMF = 8036;
    /**
     * RECEIVE PACKET TIMEOUT
     */
    public static final int RECEIVE_PACKET_TIMEOUT = 8035;
    /**
     * INVALID TIMESTAMP
     */
    public static final int INVALID_TIMESTAMP = 8034;
    /**
     * NO GQOS
     */
    public static final int NO_GQOS = 8033;
    /**
     * INVALID PACKET
     */
    public static final int INVALID_PACKET = 8032;
    /**
     * INVALID RATE
     */
    public static final int INVALID_RATE = 8031;
    /**
     * STOP RECORDING FAILED
     */
    public static final int STOP_RECORDING_FAILED = 8030;
    /**
     * EXTERNAL TRANSPORT ENABLED
     */
    public static final int EXTERNAL_TRANSPORT_ENABLED = 8029;
    /**
     * EXT TRANSPORT NOT SUPPORTED
     */
    public static final int EXT_TRANSPORT_NOT_SUPPORTED = 8028;
    /**
     * NOT SENDING
     */
    public static final int NOT_SENDING = 8027;
    /**
     * NOT INITED
     */
    public static final int NOT_INITED = 8026;
    /**
     * ENCRYPT NOT INITED
     */
    public static final int ENCRYPT_NOT_INITED = 8025;
    /**
     * SET PLTYPE FAILED
     */
    public static final int SET_PLTYPE_FAILED = 8024;
    /**
     * INVALID CHANNELS
     */
    public static final int INVALID_CHANNELS = 8023;
    /**
     * DTMF OUTOF RANGE
     */
    public static final int DTMF_OUTOF_RANGE = 8022;
    /**
     * NOT ALL VERSION INFO
     */
    public static final int NOT_ALL_VERSION_INFO = 8021;
    /**
     * ALREADY PLAYING
     */
    public static final int ALREADY_PLAYING = 8020;
    /**
     * ALREADY SENDING
     */
    public static final int ALREADY_SENDING = 8018;
    /**
     * INVALID IP ADDRESS
     */
    public static final int INVALID_IP_ADDRESS = 8019;
    /**
     * PLAY CANNOT PREPARE HEADER
     */
    public static final int PLAY_CANNOT_PREPARE_HEADER = 8017;
    /**
     * REC CANNOT ADD BUFFER
     */
    public static final int REC_CANNOT_ADD_BUFFER = 8016;
    /**
     * REC CANNOT PREPARE HEADER
     */
    public static final int REC_CANNOT_PREPARE_HEADER = 8015;
    /**
     * ALREADY INITED
     */
    public static final int ALREADY_INITED = 8112;
    /**
     * CANNOT GET REC CODEC
     */
    public static final int CANNOT_GET_REC_CODEC = 8111;
    /**
     * CANNOT GET SEND CODEC
     */
    public static final int CANNOT_GET_SEND_CODEC = 8110;
    /**
     * NOISE WARNING
     */
    public static final int NOISE_WARNING = 8109;
    /**
     * SATURATION WARNING
     */
    public static final int SATURATION_WARNING = 8108;
    /**
     * TYPING NOISE WARNING
     */
    public static final int TYPING_NOISE_WARNING = 8107;
    /**
     * SEND SOCKETS CONFLICT
     */
    public static final int SEND_SOCKETS_CONFLICT = 8106;
    /**
     * RECEIVE SOCKETS CONFLICT
     */
    public static final int RECEIVE_SOCKETS_CONFLICT = 8105;
    /**
     * DESTINATION NOT INITED
     */
    public static final int DESTINATION_NOT_INITED = 8104;
    /**
     * INVALID MULTICAST ADDRESS
     */
    public static final int INVALID_MULTICAST_ADDRESS = 8103;
    /**
     * CANNOT GET SOCKET INFO
     */
    public static final int CANNOT_GET_SOCKET_INFO = 8102;
    /**
     * SOCKETS NOT INITED
     */
    public static final int SOCKETS_NOT_INITED = 8101;
    /**
     * NOT PLAYING
     */
    public static final int NOT_PLAYING = 8100;
    /**
     * RUNTIME REC WARNING
     */
    public static final int RUNTIME_REC_WARNING = 8099;
    /**
     * RUNTIME PLAY WARNING
     */
    public static final int RUNTIME_PLAY_WARNING = 8098;
    /**
     * VQE ERROR
     */
    public static final int VQE_ERROR = 8097;
    /**
     * CANNOT GET PLAY DATA
     */
    public static final int CANNOT_GET_PLAY_DATA = 8096;
    /**
     * SET FEC FAILED
     */
    public static final int SET_FEC_FAILED = 8095;
    /**
     * PLTYPE ERROR
     */
    public static final int PLTYPE_ERROR = 8094;
    /**
     * CANNOT REMOVE CONF CHANNEL
     */
    public static final int CANNOT_REMOVE_CONF_CHANNEL = 8093;
    /**
     * SEND ERROR
     */
    public static final int SEND_ERROR = 8092;
    /**
     * SPEECH LEVEL ERROR
     */
    public static final int SPEECH_LEVEL_ERROR = 8091;
    /**
     * SOUNDCARD ERROR
     */
    public static final int SOUNDCARD_ERROR = 8090;
    /**
     * CPU INFO ERROR
     */
    public static final int CPU_INFO_ERROR = 8089;
    /**
     * INVALID OPERATION
     */
    public static final int INVALID_OPERATION = 8088;
    /**
     * RTCP ERROR
     */
    public static final int RTCP_ERROR = 8087;
    /**
     * NETEQ ERROR
     */
    public static final int NETEQ_ERROR = 8086;
    /**
     * CODEC ERROR
     */
    public static final int CODEC_ERROR = 8085;
    /**
     * CANNOT SET SEND CODEC
     */
    public static final int CANNOT_SET_SEND_CODEC = 8084;
    /**
     * NOT ALL INFO
     */
    public static final int NOT_ALL_INFO = 8083;
    /**
     * PACKET RECEIPT RESTARTED
     */
    public static final int PACKET_RECEIPT_RESTARTED = 8082;
    /**
     * FW TRAVERSAL ALREADY INITIALIZED
     */
    public static final int FW_TRAVERSAL_ALREADY_INITIALIZED = 8081;
    /**
     * CIDCPT ERROR
     */
    public static final int CIDCPT_ERROR = 8044;
    /**
     * TONE DETECT PROPERTIES ERROR
     */
    public static final int TONE_DETECT_PROPERTIES_ERROR = 8043;
    /**
     * NEC PROPERTIES ERROR
     */
    public static final int NEC_PROPERTIES_ERROR = 8042;
    /**
     * CANNOT CHANGE NEC PROPERTIES
     */
    public static final int CANNOT_CHANGE_NEC_PROPERTIES = 8041;
    /**
     * FUNC NO STEREO
     */
    public static final int FUNC_NO_STEREO = 8040;
    /**
     * CIDCPT ALREADY RUNNING
     */
    public static final int CIDCPT_ALREADY_RUNNING = 8046;
    /**
     * CIDCPT NOT INITED
     */
    public static final int CIDCPT_NOT_INITED = 8045;
    /**
     * THREAD RTCP ERROR
     */
    public static final int THREAD_RTCP_ERROR = 9008;
    /**
     * RTCP SOCKET ERROR
     */
    public static final int RTCP_SOCKET_ERROR = 9001;
    /**
     * MIC VOL ERROR
     */
    public static final int MIC_VOL_ERROR = 9002;
    /**
     * SPEAKER VOL ERROR
     */
    public static final int SPEAKER_VOL_ERROR = 9003;
    /**
     * CANNOT ACCESS MIC VOL
     */
    public static final int CANNOT_ACCESS_MIC_VOL = 9004;
    /**
     * CANNOT ACCESS SPEAKER VOL
     */
    public static final int CANNOT_ACCESS_SPEAKER_VOL = 9005;
    /**
     * GET MIC VOL ERROR
     */
    public static final int GET_MIC_VOL_ERROR = 9006;
    /**
     * GET SPEAKER VOL ERROR
     */
    public static final int GET_SPEAKER_VOL_ERROR = 9007;
    /**
     * CANNOT INIT VQE
     */
    public static final int CANNOT_INIT_VQE = 9009;
    /**
     * SEND SOCKET TOS ERROR
     */
    public static final int SEND_SOCKET_TOS_ERROR = 9010;
    /**
     * VQMON ERROR
     */
    public static final int VQMON_ERROR = 9011;
    /**
     * VQMON NOT ENABLED
     */
    public static final int VQMON_NOT_ENABLED = 9012;
    /**
     * CANNOT RETRIEVE DEVICE NAME
     */
    public static final int CANNOT_RETRIEVE_DEVICE_NAME = 9013;
    /**
     * SRTP ERROR
     */
    public static final int SRTP_ERROR = 9014;
    /**
     * INTERFACE NOT FOUND
     */
    public static final int INTERFACE_NOT_FOUND = 9016;
    /**
     * TOS GQOS CONFLICT
     */
    public static final int TOS_GQOS_CONFLICT = 9017;
    /**
     * CANNOT ADD CONF CHANNEL
     */
    public static final int CANNOT_ADD_CONF_CHANNEL = 9018;
    /**
     * BUFFER TOO SMALL
     */
    public static final int BUFFER_TOO_SMALL = 9019;
    /**
     * CANNOT EXECUTE SETTING
     */
    public static final int CANNOT_EXECUTE_SETTING = 9020;
    /**
     * CANNOT RETRIEVE SETTING
     */
    public static final int CANNOT_RETRIEVE_SETTING = 9021;
    /**
     * RTP KEEPALIVE FAILED
     */
    public static final int RTP_KEEPALIVE_FAILED = 9023;
    /**
     * SEND DTMF FAILED
     */
    public static final int SEND_DTMF_FAILED = 9024;
    /**
     * CANNOT RETRIEVE CNAME
     */
    public static final int CANNOT_RETRIEVE_CNAME = 9025;
    /**
     * DECRYPTION FAILED
     */
    public static final int DECRYPTION_FAILED = 9026;
    /**
     * ENCRYPTION FAILED
     */
    public static final int ENCRYPTION_FAILED = 9027;
    /**
     * CANNOT RETRIEVE RTP STAT
     */
    public static final int CANNOT_RETRIEVE_RTP_STAT = 9028;
    /**
     * GQOS ERROR
     */
    public static final int GQOS_ERROR = 9029;
    /**
     * BINDING SOCKET TO LOCAL ADDRESS FAILED
     */
    public static final int BINDING_SOCKET_TO_LOCAL_ADDRESS_FAILED = 9030;
    /**
     * TOS INVALID
     */
    public static final int TOS_INVALID = 9031;
    /**
     * TOS ERROR
     */
    public static final int TOS_ERROR = 9032;
    /**
     * CANNOT RETRIEVE VALUE
     */
    public static final int CANNOT_RETRIEVE_VALUE = 9033;
    /**
     * ONGOING INIT ATTEMPT
     */
    public static final int ONGOING_INIT_ATTEMPT = 8067;
    /**
     * WLAN SCAN FAILED
     */
    public static final int WLAN_SCAN_FAILED = 8066;
    /**
     * UNABLE TO RECONNECT
     */
    public static final int UNABLE_TO_RECONNECT = 8065;
    /**
     * IAP NOT ACTIVE
     */
    public static final int IAP_NOT_ACTIVE = 8064;
    /**
     * INVALID CALLING THREAD
     */
    public static final int INVALID_CALLING_THREAD = 8063;
    /**
     * NOT CONNECTED
     */
    public static final int NOT_CONNECTED = 8062;
    /**
     * IGNORED FUNCTION
     */
    public static final int IGNORED_FUNCTION = 8061;
    // Thread errors
    /**
     * THREAD ERROR
     */
    public static final int THREAD_ERROR = 10011;

    // windows-specific errors
    /**
     * PLAY UNDEFINED SC ERR
     */
    public static final int PLAY_UNDEFINED_SC_ERR = 10001;
    /**
     * REC CANNOT OPEN SC
     */
    public static final int REC_CANNOT_OPEN_SC = 10002;
    /**
     * SOCKET ERROR
     */
    public static final int SOCKET_ERROR = 10003;
    /**
     * MMSYSERR INVALHANDLE
     */
    public static final int MMSYSERR_INVALHANDLE = 10004;
    /**
     * MMSYSERR NODRIVER
     */
    public static final int MMSYSERR_NODRIVER = 10005;
    /**
     * MMSYSERR NOMEM
     */
    public static final int MMSYSERR_NOMEM = 10006;
    /**
     * WAVERR UNPREPARED
     */
    public static final int WAVERR_UNPREPARED = 10007;
    /**
     * WAVERR STILLPLAYING
     */
    public static final int WAVERR_STILLPLAYING = 10008;
    /**
     * UNDEFINED SC ERR
     */
    public static final int UNDEFINED_SC_ERR = 10009;
    /**
     * UNDEFINED SC REC ERR
     */
    public static final int UNDEFINED_SC_REC_ERR = 10010;
    /**
     * CANNOT START RECORDING
     */
    public static final int CANNOT_START_RECORDING = 10012;
    /**
     * PLAY CANNOT OPEN SC
     */
    public static final int PLAY_CANNOT_OPEN_SC = 10013;
    /**
     * NO WINSOCK 2
     */
    public static final int NO_WINSOCK_2 = 10014;
    /**
     * SEND SOCKET ERROR
     */
    public static final int SEND_SOCKET_ERROR = 10015;
    /**
     * BAD FILE
     */
    public static final int BAD_FILE = 10016;

    // General errors
    /**
     * EXPIRED COPY
     */
    public static final int EXPIRED_COPY = 10017;
    /**
     * NOT AUTHORISED
     */
    public static final int NOT_AUTHORISED = 10018;
    /**
     * RUNTIME PLAY ERROR
     */
    public static final int RUNTIME_PLAY_ERROR = 10019;
    /**
     * RUNTIME REC ERROR
     */
    public static final int RUNTIME_REC_ERROR = 10020;
    /**
     * BAD ARGUMENT
     */
    public static final int BAD_ARGUMENT = 10021;
    /**
     * LINUX API ONLY
     */
    public static final int LINUX_API_ONLY = 10022;
    /**
     * REC DEVICE REMOVED
     */
    public static final int REC_DEVICE_REMOVED = 10023;
    /**
     * NO MEMORY
     */
    public static final int NO_MEMORY = 10024;
    /**
     * BAD HANDLE
     */
    public static final int BAD_HANDLE = 10025;
    /**
     * RTP RTCP MODULE ERROR
     */
    public static final int RTP_RTCP_MODULE_ERROR = 10026;
    /**
     * AUDIO CODING MODULE ERROR
     */
    public static final int AUDIO_CODING_MODULE_ERROR = 10027;
    /**
     * AUDIO DEVICE MODULE ERROR
     */
    public static final int AUDIO_DEVICE_MODULE_ERROR = 10028;
    /**
     * CANNOT START PLAYOUT
     */
    public static final int CANNOT_START_PLAYOUT = 10029;
    /**
     * CANNOT STOP RECORDING
     */
    public static final int CANNOT_STOP_RECORDING = 10030;
    /**
     * CANNOT STOP PLAYOUT
     */
    public static final int CANNOT_STOP_PLAYOUT = 10031;
    /**
     * CANNOT INIT CHANNEL
     */
    public static final int CANNOT_INIT_CHANNEL = 10032;
    /**
     * RECV SOCKET ERROR
     */
    public static final int RECV_SOCKET_ERROR = 10033;
    /**
     * SOCKET TRANSPORT MODULE ERROR
     */
    public static final int SOCKET_TRANSPORT_MODULE_ERROR = 10034;
    /**
     * AUDIO CONF MIX MODULE ERROR
     */
    public static final int AUDIO_CONF_MIX_MODULE_ERROR = 10035;

    /**
     * Return string by error code.
     * {@hide}
     *
     * @param code Integer code which indicates one of the error codes.
     * @return the error name as string object parameter.
     */
    public static String toString(int code) {
        // Maps a code back to its constant name by reflection. New constants declared here are
        // found without changing this method. The field name is returned, not the Javadoc text.
        Class<?> c = PluginError.class;
        // getDeclaredFields returns fields in no fixed order. If two constants ever held the same
        // value, the name returned for it would be unpredictable, so every code must stay
        // distinct. Each call walks all fields.
        for (Field f : c.getDeclaredFields()) {
            int mod = f.getModifiers();
            // Only public static final fields count. Any other field is skipped even if its value
            // matches.
            if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && Modifier.isFinal(mod)) {
                try {
                    // getInt(null) reads a static field without an instance. Every public static
                    // final field here must be an int or widen to one. Another type makes getInt
                    // throw IllegalArgumentException, which this catch does not handle.
                    if (f.getInt(null) == code) {
                        return f.getName();
                    }
                } catch (IllegalAccessException e) {
                    // Reached only when reflection denies access to a field. The loop then goes on
                    // to the next one.
                    Log.w("Failed to find field", e);
                }
            }
        }
        // Returned for any code no constant holds, including 0. PluginException.toString then
        // prints the bare number.
        return null;
    }
}
