/*
 * Declares the app's backend calls for Retrofit 1, which turns each method into an asynchronous
 * POST against the endpoint RestClient configures; callers get the implementation from
 * RestClient.getApiService rather than implementing it. Every method returns void and delivers its
 * outcome through a trailing Callback<String>, so responses arrive as raw text from the adapter's
 * converter and parsing is left to callers. Most calls send form-encoded fields, while signup,
 * Facebook login and image editing send multipart parts, with images as TypedFile. Calls made
 * before login, such as signup, email login and forgot password, omit access_token; most others
 * send it as their first field.
 */
package product.clicklabs.bistrocustomerapp.retrofit;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public interface ApiService {

    /**
     * Sends access_token and phone, so it needs an existing session, unlike otpVerification below,
     * which keys the OTP by email instead. Both post the same device block as strings. The version
     * field is named app_version here and in otpVerification but app_versioncode in EmailLogin,
     * Signup and NearByOffers; each annotation string is sent exactly as written, so copying
     * fields between calls needs care.
     */
    @FormUrlEncoded
    @POST("/verify_otp")
    public void VerifyOTP(@Field("access_token") String access_token, @Field("otp") String otp, @Field("phone") String phone,
                          @Field("longitude") String longitude, @Field("latitude") String latitude, @Field("device_token") String device_token,
                          @Field("country_code") String country_code, @Field("app_version") String app_version, @Field("os_version") String os_version,
                          @Field("device_name") String device_name, @Field("device_type") String device_type, @Field("imei_code") String imei_code,
                          Callback<String> callback);

    //Verify Otp before registration

    @FormUrlEncoded
    @POST("/customer_otp_verification")
    public void otpVerification(@Field("otp") String otp, @Field("email") String email, @Field("longitude") String longitude, @Field("latitude") String latitude,
                                @Field("device_token") String device_token, @Field("country_code") String country_code, @Field("app_version") String app_version,
                                @Field("os_version") String os_version, @Field("device_name") String device_name, @Field("device_type") String device_type,
                                @Field("imei_code") String imei_code, Callback<String> callback);


    /**
     * Sends no access_token and no device data; section is the only field, and the interface sets
     * no list of allowed values for it, so whatever string the caller passes goes out unchanged.
     */
    @FormUrlEncoded
    @POST("/get_information")
    public void GetInformation(@Field("section") String section, Callback<String> callback);

    //User Check In
    @FormUrlEncoded
    @POST("/user_checkin")
    public void UserCheckIn(@Field("access_token") String access_token, @Field("user_id") String user_id, @Field("location_id") String location_id, Callback<String> callback);

    //Signup using image file
    @Multipart
    @POST("/customer_signup")
    public void Signup(@Part("email") TypedString email, @Part("password") TypedString password, @Part("longitude") TypedString longitude, @Part("latitude") TypedString latitude,
                       @Part("device_token") TypedString device_token, @Part("country_code") TypedString country_code, @Part("app_versioncode") TypedString app_versioncode,
                       @Part("os_version") TypedString os_version, @Part("device_name") TypedString device_name, @Part("device_type") TypedString device_type,
                       @Part("user_name") TypedString username, @Part("phone_no") TypedString phno, @Part("referral_code_used") TypedString referral_code_used,
                       @Part("imei_code") TypedString imei_code, @Part("image_flag") TypedString image_flag, @Part("image") TypedFile typedFile, Callback<String> callback);

    // Facebook Login Main
    @Multipart
    @POST("/customer_fblogin")
    public void Fblogin(@Part("fb_id") String facebookId, @Part("password") String password, @Part("device_token") String device_token,
                        @Part("longitude") String longitude, @Part("latitude") String latitude,
                        @Part("country_code") String country_code, @Part("os_version") String os_version, @Part("app_versioncode") String app_versioncode,
                        @Part("phone_no") String phno, @Part("device_type") String device_type, @Part("fbname") String facebookname, @Part("fb_mail") String email, @Part("fb_access_token") String fb_token,
                        @Part("username") String name, @Part("otp") String otp, @Part("start_count") String start_count, @Part("imei_code") String imei_code, @Part("device_name") String device_name,
                        @Part("referral_code_used") String referral_code_used, Callback<String> callback);

    //FacebookLogin verify otp
    @Multipart
    @POST("/customer_fblogin")
    public void FbloginWithOtp(@Part("fb_id") String facebookId, @Part("password") String password, @Part("device_token") String device_token,
                               @Part("longitude") String longitude, @Part("latitude") String latitude,
                               @Part("country_code") String country_code, @Part("os_version") String os_version, @Part("app_versioncode") String app_versioncode,
                               @Part("phone_no") String phno, @Part("device_type") String device_type, @Part("fbname") String facebookname, @Part("fb_mail") String email, @Part("fb_access_token") String fb_token,
                               @Part("username") String name, @Part("otp") String otp, @Part("start_count") String start_count, @Part("imei_code") String imei_code, @Part("device_name") String device_name, Callback<String> callback);

    /**
     * Posts the same device fields EmailLogin sends, minus the credentials and plus access_token
     * and start_count. FavLocationFragment sends that set without imei_code. Latitude and
     * longitude are Strings, so the caller decides their formatting and decimal precision before
     * the call.
     */
    @FormUrlEncoded
    @POST("/user_details_with_nearby_offers")
    public void NearByOffers(@Field("access_token") String access_token, @Field("longitude") String longitude,
                             @Field("latitude") String latitude, @Field("device_token") String device_token,
                             @Field("country_code") String countrycode, @Field("app_versioncode") String app_versioncode, @Field("os_version") String os_version,
                             @Field("device_name") String device_name, @Field("device_type") String devicetype, @Field("start_count") String startcount, @Field("imei_code") String imei_code,
                             Callback<String> callback);


    //Global Search
    @FormUrlEncoded
    @POST("/global_search")
    public void GlobalSearch(@Field("access_token") String access_token, @Field("longitude") String longitude,
                             @Field("latitude") String latitude, @Field("search_param") String search_param,
                             @Field("start_count") String startCount, @Field("city_id") String city_id, @Field("filter_query_param") String filter_query_param,
                             Callback<String> callback);

    //Top Deals
    @FormUrlEncoded
    @POST("/top_deals")
    public void TopDeals(@Field("access_token") String access_token, @Field("latitude") String latitude,
                         @Field("longitude") String longitude, Callback<String> callback);


    //Change Email login password
    @FormUrlEncoded
    @POST("/change_password")
    public void ChangePassword(@Field("access_token") String access_token, @Field("old_password") String old_password,
                               @Field("new_password") String new_password, Callback<String> callback);

    //Leader board
    @FormUrlEncoded
    @POST("/leaderboard")
    void LeaderBoard(@Field("access_token") String access_token, @Field("fb_id") String fb_id,
                     @Field("fb_access_token") String fb_access_token, @Field("emails") String emails, Callback<String> callback);

    //Favourite Location with Start count paging value
    @FormUrlEncoded
    @POST("/customer_favorite_location_offers")
    public void FavLocationFragment(@Field("access_token") String access_token, @Field("longitude") String longitude,
                                    @Field("latitude") String latitude, @Field("device_token") String device_token,
                                    @Field("country_code") String country_code, @Field("app_versioncode") String app_versioncode,
                                    @Field("os_version") String os_version, @Field("device_name") String device_name,
                                    @Field("device_type") String device_type, @Field("start_count") String startcount,
                                    Callback<String> callback);


    /**
     * Email and password go as form fields in the request body, and RestClient keeps request
     * logging off.
     */
    @FormUrlEncoded
    @POST("/customer_login")
    public void EmailLogin(@Field("email") String email, @Field("password") String password,
                           @Field("longitude") String longitude, @Field("latitude") String latitude,
                           @Field("device_token") String device_token, @Field("country_code") String country_code,
                           @Field("app_versioncode") String app_versioncode, @Field("os_version") String os_version,
                           @Field("device_name") String device_name, @Field("device_type") String device_type,
                           @Field("imei_code") String imei_code, Callback<String> callback);


    //Feeds near me
    @FormUrlEncoded
    @POST("/feeds_near_me")
    public void NearMeFeed(@Field("access_token") String access_token, @Field("latitude") String latitude,
                           @Field("longitude") String longitude, @Field("limit") String limit,
                           Callback<String> callback);

    //List of operators
    @FormUrlEncoded
    @POST("/list_operators")
    public void ListOfOperators(@Field("access_token") String access_token, Callback<String> callback);

    /**
     * Mobile and amount travel as plain strings, so any numeric check or currency formatting on
     * amount has to happen before this call; nothing here validates them. Coordinates are Strings
     * here as well, whereas the /redeem_reward overload of RedeemOffer sends them as Float.
     */
    @FormUrlEncoded
    @POST("/make_recharge")
    public void MakeRecharge(@Field("access_token") String access_token, @Field("reward_offer_id") String reward_offer_id, @Field("operator_id") String operator_id,
                             @Field("mobile") String mobile, @Field("amount") String amount, @Field("latitude") String latitude,
                             @Field("longitude") String longitude, Callback<String> callback);

    //Nearest Locations
    @FormUrlEncoded
    @POST("/nearest_location_details")
    public void NearestLocation(@Field("access_token") String access_token, @Field("offer_id") String offer_id,
                                @Field("latitude") String latitude, @Field("longitude") String longitude, Callback<String> callback);

    //Location Details
    @FormUrlEncoded
    @POST("/location_details")
    public void LocationDetails(@Field("access_token") String access_token, @Field("brand_id") String brand_id, @Field("location_id") String location_id,
                                @Field("offer_id") String offer_id, @Field("latitude") String latitude, @Field("longitude") String longitude,
                                Callback<String> callback);

    /**
     * The body holds only access_token and flag. The flag is one opaque string, and the interface
     * restricts none of its values. FavLocation, FollowUnFollow and the /redeem_offer RedeemOffer
     * also carry a field named flag, each on its own path.
     */
    @FormUrlEncoded
    @POST("/status_update")
    public void StatusUpdate(@Field("access_token") String access_token, @Field("flag") String flag,
                             Callback<String> callback);


    //Update Social Status
    @FormUrlEncoded
    @POST("/social_status")
    public void SocialStatus(@Field("access_token") String access_token, @Field("social_status") String social_status,
                             Callback<String> callback);


    /**
     * Sends brand_id and location_id together with a flag in one form body. The favourites list is
     * a separate endpoint, /customer_favorite_location_offers, called through FavLocationFragment
     * with device data and start_count instead.
     */
    @FormUrlEncoded
    @POST("/favourite_location")
    public void FavLocation(@Field("access_token") String access_token, @Field("brand_id") String brand_id,
                            @Field("location_id") String location_id, @Field("flag") String flag, Callback<String> callback);


    /**
     * Shares LeaderBoard's Facebook fields (fb_id, fb_access_token, emails) and adds start_count.
     * Emails is a single String field, so a caller with several addresses must join them into that
     * one value before calling.
     */
    @FormUrlEncoded
    @POST("/follower_list")
    void FollowerList(@Field("access_token") String access_token, @Field("fb_id") String fb_id,
                      @Field("fb_access_token") String fb_access_token, @Field("emails") String emails, @Field("start_count") String start_count,
                      Callback<String> callback);


    /**
     * Takes the same fields as FollowerList plus fb_name and posts to /friends_feed; start_count
     * is again a string, so the caller formats the page offset.
     */
    @FormUrlEncoded
    @POST("/friends_feed")
    void FriendsFeed(@Field("access_token") String access_token, @Field("fb_id") String fb_id,
                     @Field("fb_access_token") String fb_access_token, @Field("fb_name") String fb_name,
                     @Field("emails") String emails, @Field("start_count") String start_count, Callback<String> callback);

    /**
     * Two overloads share this name. This one posts to /redeem_offer with nine String fields,
     * including location_id and the device token under customer_device_token. The next one posts
     * to /redeem_reward with three Strings and two Floats. Java picks between them by argument
     * count and types, so a call's argument list decides the path it hits.
     */
    @FormUrlEncoded
    @POST("/redeem_offer")
    public void RedeemOffer(@Field("access_token") String access_token,
                            @Field("brand_id") String brand_id, @Field("offer_id") String offer_id, @Field("latitude") String latitude, @Field("longitude") String longitude, @Field("flag") String flag,
                            @Field("location_id") String locationId, @Field("customer_device_token") String customer_device_token, @Field("imei_code") String imei_code, Callback<String> callback);

    /**
     * Latitude and longitude are Float here, so Retrofit writes each with its toString; for
     * example, 28.6139f goes out as "28.6139". Every other call takes coordinates as Strings
     * already formatted by the caller. The type field is passed through as given.
     */
    @FormUrlEncoded
    @POST("/redeem_reward")
    public void RedeemOffer(@Field("access_token") String access_token, @Field("reward_offer_id") String reward_offer_id, @Field("type") String type,
                            @Field("latitude") Float latitude, @Field("longitude") Float longitude, Callback<String> callback);

    //Delete the saved offers
    @FormUrlEncoded
    @POST("/delete_offer_pocket")
    public void DeleteOffer(@Field("access_token") String access_token,
                            @Field("offer_id") String offer_id, @Field("location_id") String locationId, Callback<String> callback);

    //Follow and Unfollow user
    @FormUrlEncoded
    @POST("/follow_unfollow")
    void FollowUnFollow(@Field("access_token") String access_token, @Field("user_id") String user_id,
                        @Field("flag") String flag, Callback<String> callback);

    //Brand Historic Points
    @FormUrlEncoded
    @POST("/brand_points")
    public void BrandPoints(@Field("access_token") String accesstoken,
                            @Field("brand_id") String brandid, @Field("location_id") String locationid,
                            Callback<String> callback);


    // Edit photo
    @Multipart
    @POST("/edit_image")
    void editImage(@Part("access_token") String access_token, @Part("image_flag") String image_flag, @Part("image") TypedFile typedFile, Callback<String> callback);

    //Update Username and Email
    @FormUrlEncoded
    @POST("/edit_profile")
    void updateUserName(@Field("access_token") String access_token, @Field("switch_case") String switch_case, @Field("name") String name,
                        @Field("email") String email, @Field("phone") String phone, Callback<String> callback);


    // Logout from our App
    @FormUrlEncoded
    @POST("/logout")
    public void Logout(@Field("access_token") String access_token, Callback<String> callback);


    /**
     * Access_token is the only field and no user id is sent, so the request names the account only
     * through the token. Like every method here it uses POST with a form body, so the token
     * travels in the body, not the URL.
     */
    @FormUrlEncoded
    @POST("/view_profile")
    public void ViewProfile(@Field("access_token") String access_token, Callback<String> callback);

    /**
     * The path is /rewards_history even though the method is called PremiumRewards, so trace
     * server calls by path, not by method name. RewardsDetail and RewardsScreen take the same
     * single-token body but post to different paths.
     */
    @FormUrlEncoded
    @POST("/rewards_history")
    public void PremiumRewards(@Field("access_token") String access_token, Callback<String> callback);


    //Add a offer to pocket
    @FormUrlEncoded
    @POST("/add_to_pocket")
    public void AddOffer(@Field("access_token") String access_token, @Field("offer_id") String offerid,
                         @Field("brand_id") String brandid, @Field("location_id") String location_id, Callback<String> callback);


    //Change all Notification
    @FormUrlEncoded
    @POST("/change_all_notification")
    public void ChangeNotification(@Field("access_token") String access_token, @Field("status") String status, Callback<String> callback);

    //Email send verification for Verified User later
    @FormUrlEncoded
    @POST("/send_verification_email")
    public void send_verification_email(@Field("access_token") String access_token, Callback<String> callback);

    //Forgot password
    @FormUrlEncoded
    @POST("/forgot_password_email")
    public void ForgotPassword(@Field("email") String email, Callback<String> callback);


    //Resend OTP after number change
    @FormUrlEncoded
    @POST("/resend_otp")
    public void ResendOTP(@Field("access_token") String access_token, @Field("phone") String phone, Callback<String> callback);


    //Rewards Detail
    @FormUrlEncoded
    @POST("/rewards_detail")
    public void RewardsDetail(@Field("access_token") String accessToken, Callback<String> callback);

    //Rewards Screen
    @FormUrlEncoded
    @POST("/rewards_screen")
    public void RewardsScreen(@Field("access_token") String accessToken, Callback<String> callback);

    //List of Rewards Offers.. Prize Category Folder
    @FormUrlEncoded
    @POST("/list_rewards_offers")
    public void RewardOffers(@Field("access_token") String access_token, @Field("tb_reward_brand_id") String brandid, @Field("type") String type, Callback<String> callback);

    //resend otp for verification before registration
    @FormUrlEncoded
    @POST("/resend_otp_before_registration")
    public void ResendOTPBeforeRegistration(@Field("phone") String phone, Callback<String> callback);

    //edit phone number before registration
    @FormUrlEncoded
    @POST("/edit_phone_before_registration")
    public void EditPhoneBeforeRegistration(@Field("phone") String oldphone, @Field("new_phone") String newphone, Callback<String> callback);


    /**
     * Posts to the same /customer_signup path as Signup, multipart like it. Each map entry
     * becomes a part named by its key, so callers choose the field set at run time.
     */
    @Multipart
    @POST("/customer_signup")
    void signupWithFields(@PartMap Map<String, String> stringMap, @Part("image") TypedFile file, Callback<String> callback);


}
