package com.obvovik.guanjiwaiqin.data.network

import com.obvovik.guanjiwaiqin.data.model.ApiResponse
import com.obvovik.guanjiwaiqin.data.model.LoginData
import com.obvovik.guanjiwaiqin.data.model.LoginRequest
import com.obvovik.guanjiwaiqin.data.model.SendSmsRequest
import com.obvovik.guanjiwaiqin.data.model.UserInfoData
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * API 服务接口
 */
interface ApiService {

    /**
     * App 唤醒
     */
    @POST("user/hw/app/awaken")
    suspend fun userAwaken(): ApiResponse<Any>

    /**
     * 用户激活
     */
    @POST("user/hw/app/activate")
    suspend fun userActivate(): ApiResponse<Any>

    /**
     * 跟踪激活（用户行为上报）
     */
    @POST("user/hw/app/track/activate")
    suspend fun userBehavior(): ApiResponse<Any>

    /**
     * 获取短信验证码
     */
    @POST("user/sendMsgCode")
    suspend fun sendSmsCode(@Body request: SendSmsRequest): ApiResponse<Any>

    /**
     * 登录
     */
    @POST("user/login")
    suspend fun login(@Body request: LoginRequest): ApiResponse<LoginData>

    /**
     * 退出登录
     */
    @POST("user/log/out")
    suspend fun deactivateAccount(): ApiResponse<Any>

    /**
     * 获取用户信息
     */
    @GET("user/login/info")
    suspend fun getUserInfo(): ApiResponse<UserInfoData>

}
