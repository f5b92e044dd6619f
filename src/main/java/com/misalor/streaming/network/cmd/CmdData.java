/*
 * Typed view of the "action" object in a model JSON's "ControlWifi" section, filled by Gson, which
 * matches each field to the JSON key with exactly the same name. Gson builds the object through
 * its no-argument constructor, so every field starts as an empty Action. A key the JSON leaves out
 * therefore gives a non-null entry whose strings are empty, not a null field.
 */
package com.misalor.streaming.network.cmd;

public class CmdData 
{
    /**
     * Fields are matched by name alone, so renaming one stops it from being filled. The raw cmdMap
     * of RkDeviceSpec is parsed from the same object and still carries the key.
     */
    public Action SetPause = new Action();
    public Action SetCleanStart = new Action();
    public Action SetHoming = new Action();
    public Action SetBackMoving = new Action();
    public Action SetVoice = new Action();
    public Action SetTurbo = new Action();
    public Action SetRepeat = new Action();
    public Action SetLight = new Action();
    public Action SetJoy = new Action();
    public Action SetCleanMode = new Action();
    public Action GetCleanTime = new Action();
    public Action GetCleanDiaryList = new Action();
    public Action GetCleanDiaryMap = new Action();
    public Action SetCleanDiaryDeleteMap = new Action();
    public Action GetCleanReserveInfo = new Action();
    public Action SetCleanReserveInfo = new Action();
    public Action StartUpdate = new Action();
    public Action StopUpdate = new Action();
    public Action StartCamera = new Action();
    public Action StopCamera = new Action();
    public Action DiagnosisStart = new Action();
    public Action DiagnosisStop = new Action();
    public Action DiagnosisResult = new Action();
    public Action DiagnosisInnerStateGet = new Action();
    public Action _SetCleanReserveInfo = new Action();
    public Action SetLanguage = new Action();
    public Action GetHomeTailorMap = new Action();
    public Action StartCleanHomeTailor = new Action();
    public Action GetHomeTailorCleanState = new Action();
    public Action GetHomeTailorVWInfo = new Action();
    public Action SetHomeTailorVW = new Action();
    public Action SetSmartTurbo = new Action();
    public Action SetSuctionLevel = new Action();
    public Action SetCleanStartMode = new Action();
    public Action SetHomeTailorRoomInfo = new Action();
    public Action GetLanguageList = new Action();
    public Action SetCleanResume = new Action();
    public Action GetMute = new Action();
    public Action SetMute = new Action();
    public Action CreateHomeTailorMap = new Action();
    public Action ConfirmHomeTailorMap = new Action();
    public Action GetDoNotDisturb = new Action();
    public Action SetDoNotDisturb = new Action();
    public Action StartHomeGuard = new Action();
    public Action StopHomeGuard = new Action();
    public Action IsSetHomeGuardPosition = new Action();
    public Action CancelHomeGuardPosition = new Action();
    public Action SaveHomeGuardPosition = new Action();
    public Action PauseHomeGuardPosition = new Action();
    public Action SetHomeGuardDirectionLeft = new Action();
    public Action SetHomeGuardDirectionRelease = new Action();
    public Action SetHomeGuardLocation = new Action();
    public Action GetHomeGuardReserveInfo = new Action();
    public Action SetHomeGuardReserveInfo = new Action();
    public Action GetPhotoList = new Action();
    public Action GetPhotoByIndex = new Action();
    public Action SetPhotoDeleteByIndex = new Action();
    public Action GetRecentPhoto = new Action();
    public Action _SetHomeGuardReserveInfo = new Action();
    public Action SetWakeUp = new Action();
    public Action SetHomeGuardMultiLocation = new Action();
    public Action SetCycle = new Action();
    public Action GetHomeGuardTime = new Action();
    public Action SetMotionDetection = new Action();
    public Action SetWaterSupplyLevel = new Action();

    /**
     * One control command held as three strings copied from the JSON. The empty-string defaults
     * remain only for keys the JSON does not supply.
     */
    public static class Action
    {
        public String ctrlKey = "";
        public String command = "";
        public String dataValue = "";
    }
}
