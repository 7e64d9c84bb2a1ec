/*
 * Builds one business log record from two maps. acParams holds the reserved ac_* fields set by the
 * named setters, and mContentData holds free parameters. On commit, appendPublicParams fills the
 * from path from AcLogPathQueue, adds group and order ids to lt items, and copies in the
 * appender's values. The record serializes as acParams plus a nested ac_param object. Priority is
 * 2 for lt items and 1 otherwise; upload() skips the cache and sends the item through AcLog's
 * upload executor.
 */
package com.selberix.aclog;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 业务层记录
 */
public class AcLogItem extends AcLogItemBase {

    /**
     * 记录用户流转
     */
    private String from;

    /**
     * A ConcurrentHashMap, which rejects null values, so every setter checks its value before
     * putting it.
     */
    private ConcurrentHashMap acParams = new ConcurrentHashMap();

    static {
        // Fills the set shared with the base class; the add methods consult it to keep these keys
        // out of mContentData.
        reservedWords.add("ac_action");
        reservedWords.add("ac_param");
        reservedWords.add("ac_ct");
        reservedWords.add("ac_lb");
        reservedWords.add("ac_count");
        reservedWords.add("ac_from1");
        reservedWords.add("ac_from2");
        reservedWords.add("ac_type");
        reservedWords.add("ac_item");
        reservedWords.add("ac_lt");
        reservedWords.add("ac_group_id");
        reservedWords.add("ac_order_id");
    }

    protected AcLogItem(AcLog acLog, String action) {
        super(acLog);

        // The action must not be null, because ConcurrentHashMap rejects null values.
        acParams.put("ac_action", action);
    }

    static AcLogItem create(AcLog acLog, String action) {
        return new AcLogItem(acLog, action);
    }

    /**
     * Any failure is logged, and the entries copied so far are returned.
     */
    private static JSONObject mapToJson(Map map) {
        final JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry entry :
                    ((Set<Map.Entry>) map.entrySet())
            ) {
                jsonObject.put((String) entry.getKey(), entry.getValue());
            }
        } catch (Throwable t) {
            L.e(t);
        }
        return jsonObject;
    }

    @Override
    public AcLogItem add(String key, String value) {
        // Unlike the base version, empty or null values are dropped, and reserved keys are ignored
        // without being stored anywhere.
        if (!TextUtils.isEmpty(value) && !isReservedKey(key)) {
            mContentData.put(key, value);
        }
        return this;
    }

    @Override
    public AcLogItem add(Map map) {
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entry :
                    ((Set<Map.Entry<String, String>>) map.entrySet())
            ) {
                final String k = entry.getKey();
                final String v = entry.getValue();
                // Null values are skipped. Reserved keys are routed into acParams, so
                // {"ac_lb":"x","k":"v"} sets ac_lb and stores k as content.
                if (v != null) {
                    if (!isReservedKey(k)) {
                        mContentData.put(k, v);
                    } else {
                        acParams.put(k, v);
                    }
                }
            }
        }
        return this;
    }

    public AcLogItem addCt(String ct) {
        if (!TextUtils.isEmpty(ct)) {
            acParams.put("ac_ct", ct);
        }
        return this;
    }

    /**
     * 记录用户流转 from 路径
     */
    public AcLogItem addFrom(String f1, String f2) {
        // The raw f1 is kept for appendPublicParams even when it is null or empty.
        this.from = f1;
        StringBuilder buffer = new StringBuilder();
        if (!TextUtils.isEmpty(f1)) {
            buffer.append(f1);
        }

        if (!TextUtils.isEmpty(f2)) {
            if (buffer.length() > 0) {
                buffer.append('-');
            }
            buffer.append(f2);
        }

        // f1="home" and f2="detail" give "home-detail". Only f2="detail" gives "detail". When both
        // are empty, ac_from1 is left unset.
        String from = buffer.toString();
        if (!TextUtils.isEmpty(from)) {
            acParams.put("ac_from1", from);
        }

        return this;
    }

    public AcLogItem addItem(String itemName) {
        if (!TextUtils.isEmpty(itemName)) {
            acParams.put("ac_item", itemName);
        }
        return this;
    }

    public AcLogItem addLb(String label) {
        if (!TextUtils.isEmpty(label)) {
            acParams.put("ac_lb", label);
        }
        return this;
    }

    public AcLogItem addLt() {
        // Only the key's presence matters, because isLt and the group/order id step test
        // containsKey.
        acParams.put("ac_lt", "1");

        return this;
    }

    public AcLogItem addType(String type) {
        if (!TextUtils.isEmpty(type)) {
            acParams.put("ac_type", type);
        }
        return this;
    }


    @Override
    protected void appendPublicParams() {
        String from1 = null;
        String from2 = null;
        // Takes the last two path entries as from1 and from2.
        List<String> paths = AcLogPathQueue.getInstance().getLastTwoElement();
        int pathSize = paths.size();
        // 先保存用户动作队列中最后的有效值
        if (pathSize >= 2) {
            from1 = paths.get(0);
            from2 = paths.get(1);
        } else if (pathSize == 1) {
            from1 = paths.get(0);
        }

        // Suppose from="home". If from1="cart", then ac_from2="cart". If from1="home-list",
        // ac_from2 is from2 when present. An empty-string from is contained in every from1, so it
        // always takes the from2 branch.
        if (from != null) {
            if (from1 != null) {
                if (!from1.contains(from)) {
                    // case-1： 若 from1 不包含当前 from，则用 from1 作为 from2
                    acParams.put("ac_from2", from1);
                } else if (from2 != null) {
                    // case-2： 若 from1 包含当前 from，则用 from2 作为 from2
                    acParams.put("ac_from2", from2);
                }
            }
        } else {
            // from 字段不存在，直接替换
            if (from1 != null) {
                // Without addFrom, the queue values overwrite any ac_from1 or ac_from2 put earlier
                // through add(Map).
                acParams.put("ac_from1", from1);
            }
            if (from2 != null) {
                acParams.put("ac_from2", from2);
            }
        }

        // The from fields are already set at this point, but without an AcLog the group/order ids
        // and appender values are skipped.
        if (mAcLog == null) {
            Log.w("AcLogItem", "appendPublicParams failed, mAcLog == null");
            return;
        }
        if (acParams.containsKey("ac_lt")) {
            // LT 记录附加组 id 和顺序 id
            acParams.put("ac_group_id", String.valueOf(mAcLog.getAcGroupId()));
            acParams.put("ac_order_id", String.valueOf(System.currentTimeMillis()));
        }
        final IAcLogAppender appender = mAcLog.getAcLogAppender();
        if (appender != null) {
            final String[] keys = appender.appenderKeySets();
            if (keys != null && keys.length > 0) {
                for (String key : keys) {
                    // Empty or null appender values are skipped, leaving any existing entry in
                    // place. Non-empty values may overwrite reserved fields, because the keys are
                    // not filtered.
                    if (!TextUtils.isEmpty(appender.getAppenderValue(key))) {
                        acParams.put(key, appender.getAppenderValue(key));
                    }
                }
            }
        }

        if (L.isDebug()) {
            L.d("aclog#body#commit#" + this.toString());
        }
    }

    @Override
    protected String buildUploadContent() {
        // This string is what the cache groups by priority and passes to persist.
        return toJsonObject().toString();
    }

    public AcLogItem count(int count) {
        // Overwrites any earlier count; the value is stored as given, including zero or a negative
        // number.
        acParams.put("ac_count", Integer.toString(count));

        return this;
    }

    public JSONObject getParamJSONObject() {
        return mapToJson(mContentData);
    }

    public String getParamString() {
        // Returns an empty string rather than "{}" when there is no content.
        if (mContentData.size() > 0) {
            return getParamJSONObject().toString();
        }
        return "";
    }

    @Override
    protected int getPriority() {
        // The cache uses this value to group items, so lt items are persisted apart from the
        // others.
        if (isLt()) {
            return 2;
        } else {

            return 1;
        }
    }

    public boolean isLt() {
        return acParams.containsKey("ac_lt");
    }

    public JSONObject toJsonObject() {
        try {
            // ac_param is always present, as {} when there is no content. On failure, an empty
            // object is returned.
            return mapToJson(acParams).put(
                "ac_param", getParamJSONObject()
            );
        } catch (Exception e) {
            L.e(e);
        }
        return new JSONObject();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces backtick-separated k=v pairs in ConcurrentHashMap iteration order, not
        // insertion order.
        for (Map.Entry<String, String> entry :
                ((Set<Map.Entry<String, String>>) acParams.entrySet())
        ) {
            final String k = entry.getKey();
            final String v = entry.getValue();
            sb.append(k);
            sb.append("=");
            sb.append(v);
            sb.append("`");
        }

        if (mContentData.size() > 0) {
            sb.append("ac_param");
            sb.append("=");
            sb.append(getParamString());
            sb.append("`");
        }

        return sb.toString();
    }

    public void upload() {
        // Runs the same pre-commit steps as commit but never touches the cache. If AcLog has no
        // upload executor, the item is dropped there with a warning.
        beforeCommit();

        if (this.mAcLog != null) {
            this.mAcLog.uploadAsync(this);
        } else {
            Log.w("AcLogItem", "upload failed, mAcLog == null");
        }
    }
}
