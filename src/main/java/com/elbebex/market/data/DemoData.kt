/*
 * Holds a fixed, in-memory catalogue of sample AppItem entries that other code reads through
 * DemoData.apps. Each entry is built from positional arguments, so their order must match
 * AppItem's constructor. Permission lists are built through the perm helper. The list is created
 * once, when the object is first accessed, and nothing here changes it.
 */
package com.elbebex.market.data

// ============ 演示数据：编造的样例应用 ============
object DemoData {

    /**
     * Shortens the repeated PermissionItem calls in the list below and passes all three arguments
     * straight through, with the last one as the required flag.
     */
    private fun perm(name: String, purpose: String, required: Boolean) =
        PermissionItem(name, purpose, required)

    /**
     * Every entry has a distinct first string and package string. All entries but the last pass
     * true as the sixth argument, followed by a non-empty string. The last entry passes false and
     * an empty string, so callers get one item that differs in that flag. Its description says it
     * is there to show the blocking of unregistered apps. Underscores in the long literals only
     * group digits.
     */
    val apps: List<AppItem> = listOf(
        AppItem("hunjie", "双喜婚介", "com.elbebex.hunjie", "婚恋", "青禾数码工作室",
            true, "赣ICP备2023XXXXXX号-3A（示例）", "3.2.1", 18_900_000L, 26, "arm64-v8a", "18+",
            "找对象，到双喜。本地实名会员，红娘一对一",
            listOf(perm("相机", "拍头像与证件核验", true), perm("相册", "选头像", false), perm("位置", "推荐附近的会员与门店", false)),
            4.8, 326, 8412L),
        AppItem("shuomei", "双喜说媒", "com.elbebex.shuomei", "婚恋", "青禾数码工作室",
            true, "赣ICP备2023XXXXXX号-4A（示例）", "1.6.0", 12_400_000L, 26, "arm64-v8a", "18+",
            "每期推荐本地单身佳宾，私信红娘了解详情",
            listOf(perm("通知", "有合适的人时提醒一次", false), perm("相机", "实名核验", true)),
            4.6, 158, 5207L),
        AppItem("qianlima", "千里马招聘", "com.elbebex.qianlima", "招聘", "青禾数码工作室",
            true, "赣ICP备2023XXXXXX号-5A（示例）", "2.6.0", 21_600_000L, 26, "arm64-v8a", "3+",
            "兴国本地工厂、门店招工，当天能面试",
            listOf(perm("位置", "按距离排岗位", false), perm("电话", "一键拨打招工方", true)),
            4.5, 214, 6930L),
        AppItem("haoping", "好评网", "com.elbebex.haoping", "生活", "青禾数码工作室",
            true, "赣ICP备2023XXXXXX号-6A（示例）", "1.9.4", 9_800_000L, 26, "arm64-v8a", "3+",
            "本地门店真实评价，刷好评的一律清掉",
            listOf(perm("位置", "显示附近门店", false)),
            4.4, 97, 3118L),
        AppItem("kejia", "学说客家话", "com.elbebex.hakka", "教育", "青禾数码工作室",
            true, "赣ICP备2023XXXXXX号-7A（示例）", "1.4.2", 32_500_000L, 26, "arm64-v8a", "3+",
            "茶园乡全坑村口音，2000 句日常用语带发音",
            listOf(perm("录音", "跟读打分", true), perm("存储", "缓存语音包", false)),
            4.9, 41, 1806L),
        AppItem("yima", "一码见源", "com.elbebex.yima", "工具", "青禾数码工作室",
            true, "赣ICP备2023XXXXXX号-8A（示例）", "1.2.0", 7_600_000L, 26, "arm64-v8a", "3+",
            "扫码看产品来源，产地、批次、检测报告",
            listOf(perm("相机", "扫码", true)),
            4.3, 28, 946L),
        AppItem("scan-demo", "文档扫描", "com.demo.scanner", "工具", "示例开发者（演示数据）",
            false, "", "2.0.1", 6_100_000L, 26, "arm64-v8a", "3+",
            "示例应用，用来看未备案应用的分发拦截效果",
            listOf(perm("存储", "保存扫描件", true)),
            3.9, 12, 320L),
    )
}
