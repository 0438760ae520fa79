package com.example.karooinsta360;

/**
 * Resource IDs referenced from the app's code.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001d;
        public static int extension_name = 0x7f0e0033;
        public static int action_toggle_recording = 0x7f0e001b;
        public static int recording_distance_name = 0x7f0e00a3;
        public static int recording_distance_description = 0x7f0e00a2;
    }

    public static final class color {
        private color() {}
        public static int battery_critical = 0x7f050021;
        public static int battery_depleted = 0x7f050022;
        public static int battery_full = 0x7f050023;
        public static int battery_high = 0x7f050024;
        public static int battery_low = 0x7f050025;
        public static int battery_medium = 0x7f050026;
        public static int field_box_dark_bg = 0x7f050061;
        public static int field_box_light_bg = 0x7f050062;
        public static int field_dark_bg = 0x7f050063;
        public static int field_dark_text = 0x7f050064;
        public static int field_light_bg = 0x7f050065;
        public static int field_light_text = 0x7f050066;
        public static int field_recording_bg = 0x7f050067;
        public static int field_recording_text = 0x7f050068;
        public static int recording_alert_text = 0x7f050305;
        public static int recording_dot = 0x7f050306;
        public static int recording_started_bg = 0x7f050307;
        public static int recording_stopped_bg = 0x7f050308;
    }

    public static final class xml {
        private xml() {}
        public static int extension_info = 0x7f110000;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_field_text_box_dark = 0x7f070079;
        public static int bg_field_text_box_light = 0x7f07007a;
        public static int ic_extension = 0x7f070091;
    }

    public static final class layout {
        private layout() {}
        public static int view_recording_control = 0x7f0b0070;
        public static int activity_main = 0x7f0b001d;
        public static int view_camera_status = 0x7f0b006f;
        public static int activity_camera_config = 0x7f0b001c;
        public static int view_recording_distance = 0x7f0b0071;
        public static int activity_profile = 0x7f0b001e;
        public static int activity_profile_camera_config = 0x7f0b001f;
    }

    public static final class id {
        private id() {}
        public static int recordingControlRoot = 0x7f08017a;
        public static int recordingControlTextHolder = 0x7f08017c;
        public static int recordingControlText = 0x7f08017b;
        public static int clipSound = 0x7f080071;
        public static int autoPowerOff = 0x7f080052;
        public static int clipDurationButton = 0x7f080070;
        public static int notifyOnRecordingChangeCheckbox = 0x7f080140;
        public static int cameraStatusText = 0x7f080062;
        public static int cameraListContainer = 0x7f080061;
        public static int scanForCamerasButton = 0x7f080194;
        public static int removeCameraButton = 0x7f080183;
        public static int darkFieldThemeCheckbox = 0x7f080088;
        public static int batteryFloorCheckbox = 0x7f080056;
        public static int batteryFloorInput = 0x7f080057;
        public static int batteryColorCheckbox = 0x7f080055;
        public static int batteryPct1 = 0x7f080058;
        public static int batteryPct2 = 0x7f080059;
        public static int batteryPct3 = 0x7f08005a;
        public static int noCamerasText = 0x7f080138;
        public static int discoveredListContainer = 0x7f08009b;
        public static int manualNameInput = 0x7f0800f5;
        public static int manualAddressInput = 0x7f0800f4;
        public static int manualAddButton = 0x7f0800f3;
        public static int configNameInput = 0x7f080078;
        public static int configAddressText = 0x7f080077;
        public static int saveConfigButton = 0x7f08018c;
        public static int configStartButton = 0x7f080079;
        public static int configStopButton = 0x7f08007b;
        public static int configStatusText = 0x7f08007a;
        // Profiles
        public static int activeProfileText = 0x7f080042;
        public static int saveNewProfileButton = 0x7f08018e;
        public static int noProfilesText = 0x7f080139;
        public static int profileListContainer = 0x7f08016c;
        public static int profileTitleText = 0x7f08016e;
        public static int profileKarooProfileNameEdit = 0x7f08016a;
        public static int profileKarooProfileNameSaveButton = 0x7f08016b;
        public static int profileCameraHeaderText = 0x7f080168;
        public static int profileCameraListContainer = 0x7f080169;
        public static int profileNoCamerasText = 0x7f08016d;
        // Per-camera config page
        public static int hrEnabledCheckbox = 0x7f0800d5;
        public static int hrStartThresholdInput = 0x7f0800d7;
        public static int hrStopThresholdInput = 0x7f0800d9;
        public static int hrStartSecondsInput = 0x7f0800d6;
        public static int hrStopSecondsInput = 0x7f0800d8;
        public static int powerEnabledCheckbox = 0x7f080161;
        public static int powerStartThresholdInput = 0x7f080163;
        public static int powerStopThresholdInput = 0x7f080166;
        public static int powerStartSecondsInput = 0x7f080162;
        public static int powerStopSecondsInput = 0x7f080165;
        public static int speedEnabledCheckbox = 0x7f0801b5;
        public static int speedStartThresholdInput = 0x7f0801b7;
        public static int speedStopThresholdInput = 0x7f0801b9;
        public static int speedStartSecondsInput = 0x7f0801b6;
        public static int speedStopSecondsInput = 0x7f0801b8;
        public static int radarEnabledCheckbox = 0x7f080171;
        public static int radarThresholdInput = 0x7f080174;
        public static int radarStartSecondsInput = 0x7f080172;
        public static int radarStopSecondsInput = 0x7f080173;
        public static int dataSourceLossTimeoutInput = 0x7f080089;
        public static int saveDataSourceLossTimeoutButton = 0x7f08018d;
        // Unit selectors
        public static int speedUnitGroup = 0x7f0801ba;
        public static int speedUnitKmh = 0x7f0801bb;
        public static int speedUnitMph = 0x7f0801bc;
        public static int radarUnitGroup = 0x7f080176;
        public static int radarUnitFeet = 0x7f080175;
        public static int radarUnitMeters = 0x7f080177;
        public static int powerStopAllowedSpikesInput = 0x7f080164;
        public static int saveProfileCameraConfigButton = 0x7f08018f;
        // Recording distance data field
        public static int recordingDistanceRoot = 0x7f08017d;
        public static int recordingStripe1 = 0x7f08017e;
        public static int recordingStripe2 = 0x7f08017f;
        public static int recordingStripe3 = 0x7f080180;
        public static int recordingStripeRow = 0x7f080181;
        public static int distancePctRow = 0x7f08009f;
        public static int distanceLabel = 0x7f08009e;
        public static int distanceValue = 0x7f0800a0;
        public static int distanceHeader = 0x7f08009d;
    }
}
