/*
 * Declares the server endpoints as Retrofit calls, resolved against apiClient's base URL. Most
 * calls carry the user id and key as query, form or multipart values.
 */
package com.fenvevia.webseries.api;

import com.fenvevia.webseries.entity.ApiResponse;
import com.fenvevia.webseries.entity.IptvChannelStreamsResponse;
import com.fenvevia.webseries.entity.IptvChannelsResponse;
import com.fenvevia.webseries.entity.Plan;

import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface apiRest {
    /**
     * Path values are appended to check/: code 12 and user 0 give check/12/0.
     */
    @GET("check/{code}/{user}")
    Call<ApiResponse> check(@Path("code") Integer code, @Path("user") Integer user);

    @FormUrlEncoded
    @POST("user/login")
    Call<ApiResponse> login(@Field("email") String email, @Field("password") String password);

    @GET("plans")
    Call<List<Plan>> getPlans();

    @GET("devices")
    Call<ApiResponse> getUserDevices(@Query("user") Integer user, @Query("key") String key);

    /**
     * Form fields are sent url-encoded in the POST body.
     */
    @FormUrlEncoded
    @POST("devices/remove")
    Call<ApiResponse> removeUserDevice(@Field("user") Integer user, @Field("key") String key, @Field("device") int device);

    @GET("iptv/channels")
    Call<IptvChannelsResponse> getIptvChannels(@Query("user") Integer user, @Query("key") String key);

    /**
     * The channel id fills the path, while user and key go in the query string.
     */
    @GET("iptv/channels/{id}/streams")
    Call<IptvChannelStreamsResponse> getIptvChannelStreams(@Path("id") int channel, @Query("user") Integer user, @Query("key") String key);

    /**
     * Sent as multipart: the file part, plus each field as its own part. The String and Integer
     * parts go through the scalars converter as plain text.
     */
    @Multipart
    @POST("subscription/qr")
    Call<ApiResponse> SubscriptionQr(@Part MultipartBody.Part file,
                                     @Part("user") Integer user,
                                     @Part("key") String key,
                                     @Part("reference") String reference,
                                     @Part("infos") String infos,
                                     @Part("plan") int plan);
}
