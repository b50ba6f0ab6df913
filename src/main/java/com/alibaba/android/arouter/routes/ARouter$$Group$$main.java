package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import java.util.Map;

/** Routes of group "main", in the form arouter-compiler generates from the @Route annotations. */
public class ARouter$$Group$$main implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    atlas.put("/main/main", RouteMeta.build(RouteType.ACTIVITY, vi.com.temon.ui.MainActivity.class, "/main/main", "main", null, -1, -2147483648));
    atlas.put("/main/launch", RouteMeta.build(RouteType.ACTIVITY, vi.com.temon.ui.LaunchActivity.class, "/main/launch", "main", null, -1, -2147483648));
    atlas.put("/main/pay", RouteMeta.build(RouteType.ACTIVITY, vi.com.temon.ui.PayActivity.class, "/main/pay", "main", new java.util.HashMap<String, Integer>(){{put("ch", 3); put("chs", 9); }}, -1, -2147483648));
    atlas.put("/main/pro_detail", RouteMeta.build(RouteType.ACTIVITY, vi.com.temon.ui.ProDetailActivity.class, "/main/pro_detail", "main", new java.util.HashMap<String, Integer>(){{put("ch", 3); }}, -1, -2147483648));
    atlas.put("/main/wx_face_pay", RouteMeta.build(RouteType.ACTIVITY, vi.com.temon.ui.WxFacePayActivity.class, "/main/wx_face_pay", "main", new java.util.HashMap<String, Integer>(){{put("ch", 3); }}, -1, -2147483648));
    atlas.put("/main/tip", RouteMeta.build(RouteType.ACTIVITY, vi.com.temon.ui.TipActivity.class, "/main/tip", "main", new java.util.HashMap<String, Integer>(){{put("hint", 8); put("centerType", 3); put("message", 8); }}, -1, -2147483648));
    atlas.put("/main/ad", RouteMeta.build(RouteType.ACTIVITY, vi.com.temon.ui.ADActivity.class, "/main/ad", "main", null, -1, -2147483648));
    atlas.put("/main/error", RouteMeta.build(RouteType.ACTIVITY, vi.com.temon.ui.ErrorActivity.class, "/main/error", "main", null, -1, -2147483648));
    atlas.put("/main/result_list", RouteMeta.build(RouteType.ACTIVITY, vi.com.temon.ui.ResultListActivity.class, "/main/result_list", "main", null, -1, -2147483648));
  }
}
