package net.velnovan.audiostudio;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_default_action_icon = 0x7f080140;
        public static int ic_microphone = 0x7f080147;
        public static int ic_pause = 0x7f08014c;
        public static int ic_play = 0x7f08014d;
        public static int ic_stop = 0x7f080152;
    }

    public static final class id {
        private id() {}

        public static int notification_duration = 0x7f0a019d;
        public static int notification_layout = 0x7f0a019e;
        public static int notification_text = 0x7f0a01a1;
        public static int notification_title = 0x7f0a01a2;
        public static int notification_waveform = 0x7f0a01a3;
    }

    public static final class layout {
        private layout() {}

        public static int notification_recording = 0x7f0d0082;
    }
}
