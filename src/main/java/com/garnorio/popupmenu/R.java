package com.garnorio.popupmenu;

public final class R {

    public static final class anim {
        public static final int popupmenu_bg_dismiss_anim = 2130968584;
        public static final int popupmenu_bg_show_anim = 2130968585;
        public static final int popupmenu_dismiss_anim = 2130968586;
        public static final int popupmenu_show_anim = 2130968587;
    }

    public static final class id {
        public static final int menuList = 2131099808;
        public static final int menuName = 2131099748;
    }

    public static final class layout {
        public static final int defaultpopupmenubg = 2130903062;
        public static final int defaultpopupmenuitem = 2130903063;
        public static final int popupmenu = 2130903085;
    }

    public static final class style {
        public static final int default_popup_menu_bg_style = 2131296259;
        public static final int default_popup_menu_style = 2131296258;
    }
}
