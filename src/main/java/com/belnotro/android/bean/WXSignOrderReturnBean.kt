package com.belnotro.android.bean

data class WXSignOrderReturnBean(
        //返回内容
        var d: D //具体内容
) {
    data class D(
            //返回内容
            var ErrorCode: Int, //错误码
            var ErrorMsg: String, //描述信息
            var mchId: String, //商户号
            var prepayId: String, //微信预约号
            var nonceStr: String, //随机字符串
            var sign: String, //签名
            var appid: String, //appid
            var timestamp: String //时间戳

    )
}
