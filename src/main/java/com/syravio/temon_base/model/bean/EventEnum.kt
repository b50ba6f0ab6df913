package com.syravio.temon_base.model.bean

/**
 * Declaration order fixes ordinals, so new events belong at the end to keep existing ones stable.
 */
enum class EventEnum {

    UPDATE_STATUS,              //更新状态
    UPDATE_SHOPCAR,             //更新购物车
    SPRING_PAGE_FINISH,         //出货完毕
    SPRING_PAGE_ABORT,          //终端出货后面全部放弃
    SPRING_VEND_START,          //终端开始出货
    PRINTER_DATA,               //打印数据
    UPDATE_PRODUCT,             //更新商品信息
    UPDATE_UI,                  //更新ui
    INIT_WX_FACE,               //初始化微信刷脸
    APP_RESTAR,                 //app 重启
    APP_CHANNEL_CHANGE,         //app 切换
    APP_UI_UPDATE,              //app 切换后更新ui
    APP_LOG,                    //app 日志
    SEND,                       //发送消息到key
    TEMP_SEND,                  //发送消息到temp
    PUSH_SEND,                  //发送消息到spush
    X_SEND,                     //发送消息到Xboard
    Y_SEND,                     //发送消息到Yboard
    TEST_DEVICE,                //测试进入出货测试界面

    /** 主控板道出货结果 */
    MAIN_BOARD_VEND_RESULT,
    MAIN_BOARD_CONFIG_CHANGED,
    NO_SERIAL_MODE_CHANGED,
    VS_RESTART,

    //======================== MQTT事件 ========================//

    /** MQTT已连接 */
    MQTT_CONNECT,
    /** MQTT已断开 */
    MQTT_DISCONNECT,
    /** MQTT配置档状态回调 */
    MQTT_PROFILE_STATUS,
    /** MQTT下行业务数据 */
    MQTT_DATA,
    /** MQTT下行业务数据转换失败 */
    MQTT_DATA_ILLEGAL,
}
