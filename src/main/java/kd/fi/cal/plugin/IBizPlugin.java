package kd.fi.cal.plugin;

import java.util.Map;

/**
 * 业务扩展插件：按类名加载，接收参数并返回结果
 */
public interface IBizPlugin {

    /**
     * @param params 插件参数
     * @param context 调用方上下文，可为空
     * @return 插件结果
     */
    Object doPlugin(Map<String, Object> params, Object context);
}
