package local.im.mobile;

public final class R {
    public static final class drawable {
        public static final int dock_message = 0x7f010004;
        public static final int dock_folder = 0x7f010000;
        public static final int dock_user = 0x7f010006;
        public static final int dock_group = 0x7f010002;
        public static final int dock_message_active = 0x7f010005;
        public static final int dock_folder_active = 0x7f010001;
        public static final int dock_user_active = 0x7f010007;
        public static final int dock_group_active = 0x7f010003;
        public static final int ic_link_back = 0x7f010008;
        public static final int ic_link_refresh = 0x7f010009;
        public static final int ic_notification = 0x7f01000a;
        public static final int im_icon = 0x7f01000b;
    }

    public static final class style {
        public static final int ImTheme = 0x7f020000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f030000;
    }
}
