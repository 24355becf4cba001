/*
 * Holds app-wide constants: intent extra keys, a broadcast action, activity request codes and the
 * server endpoints. Every field is a compile-time constant, including the URLs built by
 * concatenating URL_HOST. Their values are therefore inlined into the classes that use them, and
 * changing one means recompiling those classes.
 */
package com.velvifen.android.utils;

/**
 * URL常量类
 *
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class Constants {
    /**
     * Configurations for whole application.
     */
    public static class Config {

        // Debugging override
        public static final boolean DEVELOPER_MODE = false;
    }

    /**
     * Constants for passing information between Application components
     */
    public static class Extra {
        /**
         * Keys for extras passed between components; the sender and the receiver must use the same
         * string.
         */
        public static final String FRAGMENT_INDEX = "com.nostra13.example.universalimageloader.FRAGMENT_INDEX";
        public static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";
    }

    // 显示消息数量广播
    public static final String SHOW_MESSAGE_COUNT = "Intent.ACTION_SHOW_NOTIFICATION_MESSAGE";

    // 请求码
    public static final int CODE_LOGIN = 4;
    /**
     * Request codes 4 through 9 are distinct so a result handler can tell which request returned;
     * a new code must not reuse any of these values.
     */
    public static final int CODE_LOCATION = 5;
    public static final int CODE_PHOTO = 6;
    public static final int CODE_BASE = 7;
    public static final int CODE_IMAGE = 8;
    public static final int CODE_CAT = 9;

	/*------------------------URL接口----------------------------------*/

    public static final String URL_HOST = "https://travel-api.example/v1.1";
    /**
     * These four text files sit at the host root, outside the versioned API path that URL_HOST
     * adds. The endpoints below each append a path to URL_HOST; for example, the area list adds
     * "/areaList".
     */
    public static final String URL_SORT = "https://travel-api.example/menu/sort.txt";
    public static final String URL_VERSION = "https://travel-api.example/menu/version.txt";
    public static final String URL_MENU = "https://travel-api.example/menu/visibility.txt";
    public static final String URL_MI = "https://travel-api.example/menu/mi.txt";
    // 目的地
    public static final String URL_AREA_LIST = URL_HOST + "/areaList";
    // 景点列表
    public static final String URL_SCENIC_LIST = URL_HOST + "/messageList";
    // 景点词典
    public static final String URL_KEYWORD = URL_HOST + "/keywordList";

    // 搜索
    public static final String URL_SEARCH = URL_HOST + "/search";
    // tag搜索列表
    public static final String URL_TAG_LIST = URL_HOST + "/tagList";
    // 话题列表
    public static final String URL_TOPIC_LIST = URL_HOST + "/topicList";
    // 推荐消息列表
    public static final String URL_RMESSAGE_LIST = URL_HOST + "/recommendMessage";
    // 推荐列表
    public static final String URL_RECOMMEND_LIST = URL_HOST + "/recommendList";
    // 话题评论列表
    public static final String URL_COMMENT_LIST = URL_HOST + "/commentList";
    // 评论添加
    public static final String URL_SAVE_COMMENT = URL_HOST + "/saveComment";
    // 话题添加
    public static final String URL_SAVE_TOPIC = URL_HOST + "/saveTopic";
    // 添加有用
    public static final String URL_USEFUL = URL_HOST + "/addUseful";
    // 添加点赞
    public static final String URL_ADD_LIKE = URL_HOST + "/addLike";
    // 浏览数添加
    public static final String URL_HISTORY = URL_HOST + "/saveHistory";

    // 用户数据接口
    public static final String URL_USER_DATA = URL_HOST + "/userData";

    // 问题反馈
    public static final String URL_FEEDBACK = URL_HOST + "/saveFeedback";

    // 用户收藏列表
    public static final String URL_FAV_LIST = URL_HOST + "/favList";

    // 景点收藏添加
    public static final String URL_SAVE_FAV = URL_HOST + "/saveFav";

    // 用户基本信息添加
    public static final String URL_SAVE_USER = URL_HOST + "/saveUser";

    // 景点新增
    public static final String URL_SAVE_MESSAGE = URL_HOST + "/saveMessage";

}
