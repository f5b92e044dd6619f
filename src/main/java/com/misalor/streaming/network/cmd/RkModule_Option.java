package com.misalor.streaming.network.cmd;

import java.util.ArrayList;

//로봇 모듈의 옵션 리스트
public class RkModule_Option {

    /**
     * Flags default to false, but TURBO, REPEAT and LIGHT default to true. The lists start empty
     * rather than null, though any field can be reassigned.
     */
    public boolean VOICEGENDER = false; // 목소리 성별
    public boolean CLEAN_MODE = false; // 청소모드
    public boolean SHOW_PUSH_ALARM = false; // 푸시 알람 설정 메뉴 노출
    public boolean EACH_DAYS = false; // 요일별 반복
    public boolean HOME_TAILOR = false; // 집 Tailor
    public boolean SMART_TURBO = false; // 스마트 터보
    public boolean SMART_DATA = false; // 데이터 사용량
    public boolean DOT_MAP = false; // 도트맵
    public boolean VOICE_LANGUAGE = false; // 음성 언어
    public boolean SOUND_MODE = false; // 소리 모드
    public boolean DIARY_DELETE = false; // 다이어리 삭제
    public boolean GYROSCOPE = false; // 자이로센서
    public boolean SIMPLE_CTRL_BAC = false; // 자이로 센서가 없는 경우
    public boolean DO_NOT_DISTURB = false; // 방해 금지 시간
    public boolean USE_WATER_SUPPLY = false; // WaterTank 사용 여부
    public RK_USE_HOUR_24 USE_HOUR_24 = new RK_USE_HOUR_24(); // 대륙별 24시간 포맷 사용여부
    public boolean TURBO = true; // 터보 활성화
    public boolean REPEAT = true; // 반복청소 활성화
    public boolean LIGHT = true; // 조명
    public ArrayList<String> CLEAN_MENU = new ArrayList<String>(); // 청소 메뉴 목록
    public ArrayList<String> PUSH_ALARM_LIST = new ArrayList<String>(); // 푸시 알람 아이템 목록


    /**
     * This type is package-private. Code outside the package can read the public field but cannot
     * name its type.
     */
    static class RK_USE_HOUR_24{
        public boolean de = false;
        public boolean es = false;
        public boolean it = false;
        public boolean nl = false;
        public boolean hu = false;
        public boolean cz = false;
    }
}
