package expo.modules.meetingrecordingservice;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int meeting_recording_notification_chronometer = 0x7f0a0169;
        public static int meeting_recording_notification_duration_group = 0x7f0a016a;
        public static int meeting_recording_notification_status = 0x7f0a016b;
        public static int meeting_recording_notification_title = 0x7f0a016c;
    }

    public static final class layout {
        private layout() {}

        public static int meeting_recording_notification = 0x7f0d005d;
    }
}
