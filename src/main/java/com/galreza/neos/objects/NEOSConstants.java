/*
 * Shared constants, mostly key strings, plus a few literal defaults and two boolean values.
 * Nothing here is computed, so code using a key must match its exact text, including case and
 * suffixes. Some constants share the same text and so address the same entry. Defaults such as the
 * multicast group and port are kept as text, which callers must parse themselves.
 */
package com.galreza.neos.objects;

public class NEOSConstants {

    // HandJam Preference Constants
    public static final String PLAYBACK_SPEED = "playback_speed";
    /**
     * Each value is the literal key text; renaming a constant changes nothing at runtime, but
     * changing its string changes every lookup that uses it.
     */
    public static final String GPS_UPDATE_RATE = "gps_update_rate";
    public static final String SNAP_SHOT_FORMAT = "snap_shot_format";
    public static final String SNAP_SHOT_COMPRESSION_AMOUNT = "snap_shot_compression_amount";

    // Board Network Constants
    public static final String VIDEO_PORT_1 = "video_port";
    /**
     * VIDEO_PORT_1 above maps to plain "video_port" with no number, while the stream quality,
     * framerate and label keys carry "_1" in their text.
     */
    public static final String RES_WIDTH = "res_width";
    public static final String RES_HEIGHT = "res_height";
    public static final String STREAM_QUALITY = "stream_quality_1";
    public static final String STREAM_FRAMERATE = "stream_framerate_1";
    public static final String ROTATE_1 = "rotate_1";
    public static final String ROTATE_2 = "rotate_2";
    public static final String CAMERA_LABEL = "camera_label_1";
    /**
     * AUTH_DHCP and NETMASK hold the same text as NEOS_AUTH_DHCP and NEOS_NETMASK below, so either
     * constant of a pair reaches the same entry.
     */
    public static final String AUTH_DHCP = "authoritative_dhcp";
    public static final String GATEWAY = "gateway";
    public static final String GATEWAY_INPUT_TOGGLED = "gateway_input_toggled";
    public static final String NETMASK = "netmask";
    public static final String NETMASK_INPUT_MANUAL = "netmask_input_manual";
    public static final String PUBLISH_ATAK = "publish_atak";
    public static final String PUBLISH_MCH = "publish_mch";
    public static final String NETWORK_PUBLISH = "network_publish";
    public static final String LOCATION_MODE = "location_mode";

    public static final String NEOS_CAMERA_URL = "neos_camera_url";
    public static final String NEOS_CAMERA_PORT = "neos_camera_port";
    /**
     * These equal AUTH_DHCP and NETMASK above; for example, NEOS_NETMASK.equals(NETMASK) is true.
     */
    public static final String NEOS_AUTH_DHCP = "authoritative_dhcp";
    public static final String NEOS_NETMASK = "netmask";

    /**
     * Mixed-case text, unlike the other keys; string comparison is case-sensitive, so
     * "lastipaddress" would not match.
     */
    public static final String LAST_IP_ADDRESS = "LastIpAddress";
    public static final String FIRST_TIME_CONFIGURE = "first_time_configure";

    public static final String CAMERA_ID = "camera_id";
    public static final String SENDER_ID = "sender_id";

    // res_widths
    public static final String RES_WIDTH_VALUE = "res_width_value";
    public static final String RES_HEIGHT_VALUE = "res_height_value";
    public static final String COT_MULTICAST_GROUP = "cot_multicast_group";
    /**
     * The default group and port are strings, not numbers, so callers must parse the port before
     * using it.
     */
    public static final String COT_MULTICAST_GROUP_DEFAULT = "239.2.3.1";
    public static final String COT_MULTICAST_PORT = "cot_multicast_port";
    public static final String COT_MULTICAST_PORT_DEFAULT = "6969";
    public static final String CALLSIGN = "callsign";
    public static final String UDP_INTERVAL = "udp_interval";
    public static final String TCP_INTERVAL = "tcp_interval";
    public static final String TIMEOUT = "timeout";
    /**
     * The only boolean constants here, both true; they are values, not keys like
     * GATEWAY_INPUT_TOGGLED and NETMASK_INPUT_MANUAL.
     */
    public static final boolean GATEWAY_INPUT_TOGGLED_VALUE = true;
    public static final boolean NETMASK_INPUT_MANUAL_VALUE = true;

    // Board Network Constants - Radio IP
    public static final String RADIO_IP = "radio_ip";
    /**
     * ATAK and MCH each get three keys: a UDP group, a UDP port and a TCP port.
     */
    public static final String ATAK_UDP_GROUP = "atak_udp_group";
    public static final String ATAK_UDP_PORT = "atak_udp_port";
    public static final String ATAK_TCP_PORT = "atak_tcp_port";
    public static final String MCH_UDP_GROUP = "mch_udp_group";
    public static final String MCH_UDP_PORT = "mch_udp_port";
    public static final String MCH_TCP_PORT = "mch_tcp_port";

    // Broadcast Operating Modes
    public static final String UNICAST = "unicast";
    /**
     * UNICAST and MULTICAST are mode values rather than keys, and comparisons against them must
     * use this exact lowercase text.
     */
    public static final String MULTICAST = "multicast";

    // Board Network Constants
    public static final String BOARD_IP = "board_ip";
    public static final String NEOS_SELECTED_COLOR = "neos_selected_color";
    public static final String NEOS_RETICLE_FILE = "neos_reticle_file";
    /**
     * A default file name that includes its space and .png extension; it is a value, not a key.
     */
    public static final String NEOS_RETICLE_FILE_DEFAULT = "No Reticle.png";
    public static final String NEOS_SCALE = "neos_scale";
    public static final String NEOS_TRANSLATION_X = "neos_translation_x";
    public static final String NEOS_TRANSLATION_Y = "neos_translation_y";

    /**
     * The constant is CAMERA_NAME but its text is "neos_selected_camera_number"; search by that
     * string when tracing uses.
     */
    public static final String CAMERA_NAME = "neos_selected_camera_number";

    // Board Network Constants - Last Known Positioning GUI Values
    public static final String LAST_KNOWN_X_TRANSLATION = "last_known_x_translation";
    public static final String LAST_KNOWN_Y_TRANSLATION = "last_known_y_translation";
    public static final String LAST_KNOWN_SCALE = "last_known_scale";

    /**
     * EUD and board positions each use separate latitude and longitude keys, so one position takes
     * two entries.
     */
    public static final String EUD_LATITUDE = "eud_latitude";
    public static final String EUD_LONGITUDE = "eud_longitude";

    public static final String BOARD_LATITUDE= "board_latitude";
    public static final String BOARD_LONGITUDE= "board_longitude";

}
