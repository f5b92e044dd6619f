/*
 * Collects the string tokens that the robot command code compares and sends: result codes,
 * joystick directions, action keys, robot states and sub-states, error names, clean modes and
 * sub-options. Fields declared in an interface are implicitly public static final, so classes read
 * them as RkModule.NAME or inherit them by implementing it. Some groups reuse the same text, so a
 * bare string cannot always tell which group it came from.
 */
package com.misalor.streaming.network.cmd;

public interface RkModule {

    // Vaules
    String VALUE_OK = "OK";
    String VALUE_FAIL = "FAIL";

    /**
     * "Y"/"N" are a separate pair from VALUE_TRUE/VALUE_FALSE below, and "Y" never equals "true",
     * so compare against the pair the field actually uses.
     */
    String VALUE_Y = "Y";
    String VALUE_N = "N";

    String VALUE_JOY_CONTROL_BACKWARD = "BACKWARD";
    String VALUE_JOY_CONTROL_BACKWARD_LEFT = "BACKWARD_LEFT";
    String VALUE_JOY_CONTROL_BACKWARD_RIGHT = "BACKWARD_RIGHT";
    String VALUE_JOY_CONTROL_FORWARD = "FORWARD";
    String VALUE_JOY_CONTROL_FORWARD_LEFT = "FORWARD_LEFT";
    String VALUE_JOY_CONTROL_FORWARD_RIGHT = "FORWARD_RIGHT";
    String VALUE_JOY_CONTROL_LEFT = "LEFT";
    String VALUE_JOY_CONTROL_RIGHT = "RIGHT";
    String VALUE_JOY_CONTROL_RELEASE = "RELEASE";
    String VALUE_MOTION_DETECTION_PERSON_ONLY = "PERSON_ONLY";
    String VALUE_MOTION_DETECTION_ALL = "ALL";
    String VALUE_TRUE = "true";
    String VALUE_FALSE = "false";


    // action
    String ACTION_COMMAND = "command";
    String ACTION_DATA_VALUE = "dataValue";
    String ACTION_CTRL_KEY = "ctrlKey";

    String VALUE_GET_PHOTO_LIST = "PHOTO_LIST";
    String VALUE_REFRESH_PHOTO_LIST = "REFRESH_PHOTO_LIST";

    String WATER_SUPPLY_LEVEL = "WATER_SUPPLY_LEVEL";
    String WATER_SUPPLY_LEVEL_LOW = "LOW";
    String WATER_SUPPLY_LEVEL_HIGH = "HIGH";
    String WATER_SUPPLY_LEVEL_DRY = "DRY";

    // 정지명령
    String VALUE_OFF = "OFF";
    String VALUE_ON = "ON";
    String VALUE_MAP_EMPTY =  "MAP_EMPTY";

    // 로봇 상태
    String STATE_OPTION_INITAILIZING = "INITAILIZING";
    /**
     * STATE_OPTION_NONE and EMERGENCY_NONE are both "NONE", so equals() on the text alone cannot
     * tell a state from an emergency value.
     */
    String STATE_OPTION_NONE = "NONE";
    String STATE_OPTION_STANDBY = "STANDBY";
    String STATE_OPTION_RESERVATION = "RESERVATION";

    // Clean 세부상태
    String VAULE_BACKMOVIONG = "BACKMOVING";
    String STATE_OPTION_BACKMOVING_INIT = "BACKMOVING_INIT";
    String STATE_OPTION_BACKMOVING_JOY = "BACKMOVING_JOY";
    String STATE_OPTION_CLEAN_SELECT = "CLEAN_SELECT";
    String STATE_OPTION_CLEAN_EDGE = "CLEAN_EDGE";
    String STATE_OPTION_CLEAN_ZIGZAG = "CLEAN_ZIGZAG";
    String STATE_OPTION_CLEAN_LEARNING = "CLEAN_LEARNING";
    String STATE_OPTION_CLEAN_SPIRAL = "CLEAN_SPIRAL";
    String STATE_OPTION_WATER_REMOVAL = "WATER_REMOVAL";

    // Pause 세부상태
    String STATE_OPTION_PAUSE = "PAUSE";
    String STATE_OPTION_PAUSE_SELECT = "PAUSE_SELECT";
    String STATE_OPTION_PAUSE_EDGE = "PAUSE_EDGE";
    String STATE_OPTION_PAUSE_ZIGZAG = "PAUSE_ZIGZAG";
    String STATE_OPTION_PAUSE_LEARNING = "PAUSE_LEARNING";
    String STATE_OPTION_MACROSECTOR = "MACROSECTOR";

    // Docking 세부상태
    String STATE_OPTION_DOCKING ="DOCKING";
    String STATE_OPTION_CHARGING = "CHARGING";
    String STATE_OPTION_MONITORING = "MONITORING";
    String STATE_OPTION_SETDATE = "SETDATE";

    // Pause, 모니터링 세부상태 및 일시정지 상태
    String STATE_OPTION_MONITORING_POSITIONING = "MONITORING_POSITIONING";
    String STATE_OPTION_MONITORING_MOVING = "MONITORING_MOVING";
    String STATE_OPTION_MONITORING_DETECTING = "MONITORING_DETECTING";

    // 기타
    String STATE_OPTION_WORKING = "WORKING";
    String STATE_OPTION_SLEEP = "SLEEP";
    String STATE_OPTION_HOMING = "HOMING";
    String STATE_OPTION_HOMING_LEARNING = "HOMING_LEARNING";
    String STATE_OPTION_HOMING_PAUSE = "HOMING_PAUSE";
    String STATE_OPTION_DIAGNOSIS = "DIAGNOSIS";
    String STATE_OPTION_RECOVERY_HOMING = "RECOVERY_HOMING";
    String STATE_OPTION_RECOVERY_WORKING = "RECOVERY_WORKING";

    // 재시작 불가능 에러
    String EMERGENCY_ROBOT_STUCK = "ROBOT_STUCK";
    String EMERGENCY_DUSTBIN_OFF = "DUSTBIN_OFF";
    String EMERGENCY_BATTERY_MOVELESS = "BATTERY_MOVELESS";
    String EMERGENCY_ROBOT_LIFT = "ROBOT_LIFT";
    String EMERGENCY_WHEELLEFT_STUCK = "WHEELLEFT_STUCK";
    String EMERGENCY_WHEELRIGHT_STUCK = "WHEELRIGHT_STUCK";
    String EMERGENCY_CLIFT = "CLIFT";
    String EMERGENCY_AGITATOR_STUCK = "AGITATOR_STUCK";
    String EMERGENCY_SUCTION_STUCK = "SUCTION_STUCK";
    String EMERGENCY_SUCTION_FILTER = "SUCTION_FILTER";
    String EMERGENCY_WHEEL_ENCODERERR = "WHEEL_ENCODERERR";

    // 재시작 가능 에러
    String EMERGENCY_DUSTBIN_FULL = "DUSTBIN_FULL";
    String EMERGENCY_NONE = "NONE";

    // 청소모드 구분 정의
    String CLEAN_MODE = "CLEAN_MODE";
    String CLEAN_MODE_ZZ = "ZZ";//빙글빙글
    String CLEAN_MODE_SPOT = "SPOT";//국부
    String CLEAN_MODE_EDGE = "EDGE";//구석

    // 카메라
    @Deprecated
    String RESOLUTION_VGA = "VGA";
    @Deprecated
    String RESOLUTION_HD = "HD";


    // ****** sub option *************
    String SUB_OPTION_REPEAT = "REPEAT";
    String SUB_OPTION_MUTE = "MUTE";
    String SUB_OPTION_TURBO = "TURBO";
    String SUB_OPTION_LIGHT = "LIGHT";
    String SUB_OPTION_RESERVE = "RESERVE";
    String SUB_OPTION_SMART_TURBO = "SMART_TURBO";


}
