package vi.com.temon.model.bean

/**
 * Values used as EventBean.eventId. Renaming or reordering them changes name() and ordinal() for
 * any code that keeps them.
 */
enum class EventEnum {
    UPDATE_STATUS,//server状态信息更新
    UPDATE_SHOPCAR, //刷新购物车
    SPRING_PAGE_FINISH, // 详情页销毁

    PRINTER_DATA, //打印机数据

    UPDATE_PRODUCT, // 商品更新

    UPDATE_UI,

    INIT_WX_FACE, // 微信初始化完成

    APP_RESTAR,//重启app
    APP_CHANNEL_CHANGE,//格口变化
    APP_UI_UPDATE, // 主页UI及数据更新
    APP_LOG, // 日志更新

    SEND,

    TEMP_SEND, // 温控板发送
    LIFT_SEND, // 升降板
    PUSH_SEND, // 出货板
    X_SEND,    // X板
    Y_SEND,    // y板

    TEST_DEVICE,       // 测试数据下发状态
    VS_RESTART, // app需要重启

    /******************************** mqtt ************************************/
    MQTT_CONNECT,
    MQTT_DISCONNECT,

    MQTT_DATA
}
