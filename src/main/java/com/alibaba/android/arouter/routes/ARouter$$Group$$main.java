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
    atlas.put("/main/result_list", RouteMeta.build(RouteType.ACTIVITY, vi.com.temon.ui.ResultListActivity.class, "/main/result_list", "main", null, -1, -2147483648));
  }
}
