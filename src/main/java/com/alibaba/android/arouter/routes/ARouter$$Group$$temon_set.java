package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import java.util.HashMap;
import java.util.Map;

/** Routes of group "temon_set" (settings), in the form arouter-compiler generates from the @Route annotations. */
public class ARouter$$Group$$temon_set implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/temon_set/set", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.SetActivity.class, "/temon_set/set", "temon_set", new HashMap<String, Integer>() {{ put("centerIntro", 8); }}, -1, -2147483648));
    atlas.put("/temon_set/other", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.OtherSetActivity.class, "/temon_set/other", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/net", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.NetSetActivity.class, "/temon_set/net", "temon_set", new HashMap<String, Integer>() {{ put("centerType", 3); }}, -1, -2147483648));
    atlas.put("/temon_set/version", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.VersionActivity.class, "/temon_set/version", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/func", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.FuncSetActivity.class, "/temon_set/func", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/custom_func", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.CustomFuncSetActivity.class, "/temon_set/custom_func", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/user", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.UserListActivity.class, "/temon_set/user", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/temp", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.TempSetActivity.class, "/temon_set/temp", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/ui", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.UISetActivity.class, "/temon_set/ui", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/set_channel", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.ChaSetActivity.class, "/temon_set/set_channel", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/channel_test", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.ChaTestActivity.class, "/temon_set/channel_test", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/light", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.LightSetActivity.class, "/temon_set/light", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/log_record", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.LogRecordActivity.class, "/temon_set/log_record", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/network_test", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.NetworkTestActivity.class, "/temon_set/network_test", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/wifi", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.WifiSetActivity.class, "/temon_set/wifi", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/out_ext", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.OutExtActivity.class, "/temon_set/out_ext", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/out", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.OutSetActivity.class, "/temon_set/out", "temon_set", null, -1, -2147483648));
    atlas.put("/temon_set/lift", RouteMeta.build(RouteType.ACTIVITY, com.syravio.temon_set.ui.activity.TestLiftActivity.class, "/temon_set/lift", "temon_set", null, -1, -2147483648));
  }
}
