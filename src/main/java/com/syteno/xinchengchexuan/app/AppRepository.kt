/*
 * Defines what the app's screens can ask of their data source: listings, posts, comments, merchant
 * tools, accounts, uploads and notifications. Nearly every call is a suspend function and wraps
 * its answer in RepositoryResult; the two sync calls use their own result types instead. Most
 * members have a default body that returns a Failure with a fixed code and a Chinese message. An
 * implementation therefore has to supply only the bodiless public reads and close, and can
 * override the rest one at a time. Calls made for a signed-in user take the access token as their
 * first parameter.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.AppFavoriteSummary
import com.syteno.xinchengchexuan.model.AppFollowPayload
import com.syteno.xinchengchexuan.model.AppFollowSummary
import com.syteno.xinchengchexuan.model.AppNotificationsData
import com.syteno.xinchengchexuan.model.AppRegions
import com.syteno.xinchengchexuan.model.AppUpdateDecision
import com.syteno.xinchengchexuan.model.AppVehicleAttributes
import com.syteno.xinchengchexuan.model.CommercePrice
import com.syteno.xinchengchexuan.model.CreateFeedbackPayload
import com.syteno.xinchengchexuan.model.CreateFeedbackResult
import com.syteno.xinchengchexuan.model.CreateMerchantListingPayload
import com.syteno.xinchengchexuan.model.CreatePostCommentPayload
import com.syteno.xinchengchexuan.model.CreateReportPayload
import com.syteno.xinchengchexuan.model.CurrentAgreements
import com.syteno.xinchengchexuan.model.CursorPage
import com.syteno.xinchengchexuan.model.ListingContactReveal
import com.syteno.xinchengchexuan.model.ListingFilters
import com.syteno.xinchengchexuan.model.ListingInteractionState
import com.syteno.xinchengchexuan.model.ListingSearchFilters
import com.syteno.xinchengchexuan.model.MarkNotificationsReadPayload
import com.syteno.xinchengchexuan.model.MarkNotificationsReadResult
import com.syteno.xinchengchexuan.model.MerchantCostStatistics
import com.syteno.xinchengchexuan.model.MerchantGrowthSummary
import com.syteno.xinchengchexuan.model.MerchantListingCostDetails
import com.syteno.xinchengchexuan.model.MerchantListingCostRecord
import com.syteno.xinchengchexuan.model.MerchantListingDelistPayload
import com.syteno.xinchengchexuan.model.MerchantListingDetail
import com.syteno.xinchengchexuan.model.MerchantListingPricePayload
import com.syteno.xinchengchexuan.model.MerchantListingStatsData
import com.syteno.xinchengchexuan.model.MerchantListingWriteResult
import com.syteno.xinchengchexuan.model.MerchantListingsData
import com.syteno.xinchengchexuan.model.MerchantMembershipSummary
import com.syteno.xinchengchexuan.model.MerchantStatsOverview
import com.syteno.xinchengchexuan.model.MerchantVehicleParameters
import com.syteno.xinchengchexuan.model.MyFeedbackItem
import com.syteno.xinchengchexuan.model.MyPostSummary
import com.syteno.xinchengchexuan.model.MyReportItem
import com.syteno.xinchengchexuan.model.OffsetPage
import com.syteno.xinchengchexuan.model.OnSaleVinOccupation
import com.syteno.xinchengchexuan.model.PointsLedgerEntry
import com.syteno.xinchengchexuan.model.PostCommentWriteResult
import com.syteno.xinchengchexuan.model.PostInteractionState
import com.syteno.xinchengchexuan.model.PublicComment
import com.syteno.xinchengchexuan.model.PublicListingDetail
import com.syteno.xinchengchexuan.model.PublicListingSummary
import com.syteno.xinchengchexuan.model.PublicMerchantProfile
import com.syteno.xinchengchexuan.model.PublicPost
import com.syteno.xinchengchexuan.model.PublicUserProfile
import com.syteno.xinchengchexuan.model.PublicVehicleParameters
import com.syteno.xinchengchexuan.model.RevealListingContactPayload
import com.syteno.xinchengchexuan.model.SaveMerchantListingCostPayload
import com.syteno.xinchengchexuan.model.ShareChannel
import com.syteno.xinchengchexuan.model.ShareMaterial
import com.syteno.xinchengchexuan.model.SimilarListingSearchResult
import com.syteno.xinchengchexuan.model.TencentImSession
import com.syteno.xinchengchexuan.model.VehicleLicenseRecognitionPayload
import com.syteno.xinchengchexuan.model.VehicleRecognitionResult
import com.syteno.xinchengchexuan.model.VehicleVinData
import com.syteno.xinchengchexuan.model.VehicleVinLookupPayload

/**
 * Only the members without a body must be implemented. Every other member compiles as written and
 * returns its Failure until an implementation overrides it, so adding a new defaulted member here
 * leaves existing implementations building.
 */
interface AppRepository {
    /**
     * Abstract; the platform code, version name and numeric version code are handed to the
     * implementation, which alone decides the AppUpdateDecision.
     */
    suspend fun checkForUpdate(
        platformCode: String,
        versionName: String,
        versionCode: Long
    ): RepositoryResult<AppUpdateDecision>

    /**
     * Every parameter has a default: cursor and cityCode are null, and filters is a
     * ListingSearchFilters built by its no-argument constructor. A bare getListings() is therefore
     * a valid call.
     */
    suspend fun getListings(
        cursor: String? = null,
        cityCode: String? = null,
        filters: ListingSearchFilters = ListingSearchFilters()
    ): RepositoryResult<CursorPage<PublicListingSummary>>

    /**
     * The parameter order here is cityCode then cursor, the reverse of getListings. A positional
     * call copied from one to the other silently swaps the two strings, so named arguments are the
     * safer form.
     */
    suspend fun getFeaturedListings(
        cityCode: String? = null,
        cursor: String? = null
    ): RepositoryResult<CursorPage<PublicListingSummary>>

    suspend fun getListingFilters(): RepositoryResult<ListingFilters>

    /**
     * source defaults to null and is only passed along with the id; this contract leaves its
     * effect to the implementation.
     */
    suspend fun getListingDetail(
        listingId: String,
        source: ListingDetailSource? = null
    ): RepositoryResult<PublicListingDetail>

    /**
     * Defaults to status "sold", a null cursor and a page size of 20. The default body makes no
     * lookup and answers with an ACQUISITION_UNAVAILABLE failure.
     */
    suspend fun findSimilarListings(
        query: String,
        status: String = "sold",
        cursor: String? = null,
        limit: Int = 20
    ): RepositoryResult<SimilarListingSearchResult> {
        // Unlike the other defaults, this Failure passes a third argument, true. All other
        // defaults leave that parameter at the default declared by RepositoryResult.Failure.
        return RepositoryResult.Failure("ACQUISITION_UNAVAILABLE", "当前客户端暂不支持相似车源查询", true)
    }

    /**
     * Requires a token and a VIN. The default reports AUTH_UNAVAILABLE, so a caller that branches
     * on the code groups this case with the other account features.
     */
    suspend fun findOnSaleVinOccupation(
        accessToken: String,
        vin: String
    ): RepositoryResult<OnSaleVinOccupation> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持 VIN 占用查询")
    }

    /**
     * Returns a single profile, not a page, yet still accepts an optional cursor that is forwarded
     * to the implementation; getMerchant follows the same shape.
     */
    suspend fun getUser(
        userId: String,
        cursor: String? = null
    ): RepositoryResult<PublicUserProfile>

    suspend fun getMerchant(
        merchantId: String,
        cursor: String? = null
    ): RepositoryResult<PublicMerchantProfile>

    suspend fun getMerchantPosts(
        merchantId: String,
        cursor: String? = null
    ): RepositoryResult<CursorPage<PublicPost>>

    /**
     * postType narrows the feed to one category (normal, want_to_buy, personal_sale); null is all.
     */
    suspend fun getPosts(cursor: String? = null, postType: String? = null): RepositoryResult<CursorPage<PublicPost>>

    /**
     * Abstract single-post read by id, with no token, so it can serve signed-out viewers.
     */
    suspend fun getPost(postId: String): RepositoryResult<PublicPost>

    suspend fun searchPosts(
        query: String,
        cursor: String? = null
    ): RepositoryResult<CursorPage<PublicPost>>

    /**
     * The default answers SHARE_UNAVAILABLE. An override receives the listing id and the chosen
     * ShareChannel.
     */
    suspend fun createShareMaterial(
        accessToken: String,
        listingId: String,
        channel: ShareChannel
    ): RepositoryResult<ShareMaterial> = RepositoryResult.Failure("SHARE_UNAVAILABLE", "当前暂不支持生成分享素材")

    /**
     * Widest comments overload. Its default drops sort and calls the four-argument form, which
     * drops cursor and limit, which drops the token and reaches the abstract one-argument form.
     * Example: getComments("p1", "c2", 10, token, "hot") on an implementation that overrides only
     * getComments(postId) ends in getComments("p1"). Page, limit, token and sort are all ignored.
     */
    suspend fun getComments(
        postId: String,
        cursor: String,
        limit: Int?,
        accessToken: String,
        sort: String
    ): RepositoryResult<CursorPage<PublicComment>> = getComments(postId, cursor, limit, accessToken)

    /**
     * Override this to honour paging. Here cursor is a non-null String, unlike the nullable
     * cursors elsewhere, so first-page callers must still pass a string.
     */
    suspend fun getComments(
        postId: String,
        cursor: String,
        limit: Int?,
        accessToken: String
    ): RepositoryResult<CursorPage<PublicComment>> = getComments(postId, accessToken)

    /**
     * Override this to make the token count, for example for viewer-specific fields; by default it
     * is dropped.
     */
    suspend fun getComments(
        postId: String,
        accessToken: String
    ): RepositoryResult<CursorPage<PublicComment>> = getComments(postId)

    /**
     * The only abstract comments read. Every other overload ends here unless an implementation
     * overrides it.
     */
    suspend fun getComments(postId: String): RepositoryResult<CursorPage<PublicComment>>

    /**
     * limit has no default but follows the defaulted cursor. A call that skips the cursor must
     * name it, as in getCommentReplies(id, limit = 10).
     */
    suspend fun getCommentReplies(
        commentId: String,
        cursor: String? = null,
        limit: Int,
        accessToken: String? = null
    ): RepositoryResult<CursorPage<PublicComment>> = RepositoryResult.Failure("COMMENT_REPLIES_UNAVAILABLE", "当前客户端暂不支持评论回复读取")

    suspend fun getListingInteractionState(
        accessToken: String,
        listingId: String
    ): RepositoryResult<ListingInteractionState> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车源互动状态读取")

    suspend fun getPostInteractionState(
        accessToken: String,
        postId: String
    ): RepositoryResult<PostInteractionState> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持帖子互动状态")

    /**
     * Success carries Unit. The default uses the CONTACT_UNAVAILABLE code rather than
     * AUTH_UNAVAILABLE, matching revealListingContact.
     */
    suspend fun recordListingImContact(
        accessToken: String,
        listingId: String
    ): RepositoryResult<Unit> = RepositoryResult.Failure("CONTACT_UNAVAILABLE", "当前客户端暂不支持站内咨询统计")

    suspend fun getCurrentMerchantStatus(accessToken: String): RepositoryResult<CurrentMerchantStatus> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持商家状态读取")
    }

    suspend fun getCurrentUser(accessToken: String): RepositoryResult<CurrentUserProfile> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持账号读取")
    }

    /**
     * Takes only the token and returns Unit, so a caller learns of success solely through the
     * result type.
     */
    suspend fun dismissProfileReviewNotice(accessToken: String): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持关闭资料审核提示")
    }

    /**
     * Reuses WechatLoginPayload, the same payload type that loginWithWechat takes, but needs the
     * current access token as well.
     */
    suspend fun rebindWechat(
        accessToken: String,
        payload: WechatLoginPayload
    ): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持微信换绑")
    }

    suspend fun unbindWechat(accessToken: String): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持解绑微信")
    }

    suspend fun requestAccountCancellation(accessToken: String): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持账号注销")
    }

    suspend fun createFeedback(
        accessToken: String,
        payload: CreateFeedbackPayload
    ): RepositoryResult<CreateFeedbackResult> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持问题反馈")
    }

    /**
     * Changing the password needs an access token. The reset flow further down needs none and
     * relies on a code sent first.
     */
    suspend fun changePhonePassword(
        accessToken: String,
        payload: PhonePasswordChangePayload
    ): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持修改密码")
    }

    suspend fun createPostComment(
        accessToken: String,
        postId: String,
        payload: CreatePostCommentPayload
    ): RepositoryResult<PostCommentWriteResult> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持评论发布")

    suspend fun getMerchantMembership(accessToken: String): RepositoryResult<MerchantMembershipSummary> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持商家权益读取")
    }

    /**
     * range defaults to "today", and the nullable startDate and endDate strings travel alongside
     * it. Nothing here checks that range and dates agree.
     */
    suspend fun getMerchantStatsOverview(
        accessToken: String,
        range: String = "today",
        startDate: String? = null,
        endDate: String? = null
    ): RepositoryResult<MerchantStatsOverview> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持商家经营数据读取")

    /**
     * Offset paging starts at offset 0 with 20 rows; query and status default to null. The result
     * is a MerchantListingsData rather than an OffsetPage.
     */
    suspend fun getMerchantListings(
        accessToken: String,
        query: String? = null,
        offset: Int = 0,
        limit: Int = 20,
        status: String? = null
    ): RepositoryResult<MerchantListingsData> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车源管理查询")

    /**
     * Takes the same range and date defaults as the stats overview, plus a row limit of 20.
     */
    suspend fun getMerchantListingStats(
        accessToken: String,
        range: String = "today",
        limit: Int = 20,
        startDate: String? = null,
        endDate: String? = null
    ): RepositoryResult<MerchantListingStatsData> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车源经营数据读取")

    suspend fun getMerchantGrowth(accessToken: String): RepositoryResult<MerchantGrowthSummary> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持商家成长数据读取")
    }

    /**
     * The points ledger pages by cursor, unlike the offset paging of the other merchant and "my"
     * lists.
     */
    suspend fun getMerchantPointsLedger(
        accessToken: String,
        cursor: String? = null,
        limit: Int = 20
    ): RepositoryResult<CursorPage<PointsLedgerEntry>> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持积分明细读取")

    suspend fun getMerchantListingDetail(
        accessToken: String,
        listingId: String
    ): RepositoryResult<MerchantListingDetail> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车源详情查询")

    suspend fun createMerchantListingDraft(
        accessToken: String,
        payload: CreateMerchantListingPayload
    ): RepositoryResult<MerchantListingWriteResult> =
        RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车源草稿保存")

    suspend fun deleteRejectedMerchantListing(
        accessToken: String,
        listingId: String
    ): RepositoryResult<Unit> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车源删除")

    /**
     * Cost calls identify the listing by a String id and each cost by a Long id; the read returns
     * the whole MerchantListingCostDetails.
     */
    suspend fun getMerchantListingCosts(
        accessToken: String,
        listingId: String
    ): RepositoryResult<MerchantListingCostDetails> =
        RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持成本明细查询")

    /**
     * Create and update share SaveMerchantListingCostPayload, and both return the stored
     * MerchantListingCostRecord.
     */
    suspend fun createMerchantListingCost(
        accessToken: String,
        listingId: String,
        payload: SaveMerchantListingCostPayload
    ): RepositoryResult<MerchantListingCostRecord> =
        RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持新增成本")

    suspend fun updateMerchantListingCost(
        accessToken: String,
        listingId: String,
        costId: Long,
        payload: SaveMerchantListingCostPayload
    ): RepositoryResult<MerchantListingCostRecord> =
        RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持修改成本")

    suspend fun deleteMerchantListingCost(
        accessToken: String,
        listingId: String,
        costId: Long
    ): RepositoryResult<Unit> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持删除成本")

    /**
     * range defaults to "month" here, whereas the merchant stats calls default to "today".
     */
    suspend fun getMerchantCostStatistics(
        accessToken: String,
        range: String = "month",
        startDate: String? = null,
        endDate: String? = null
    ): RepositoryResult<MerchantCostStatistics> =
        RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持成本统计读取")

    /**
     * Price change, publish and delist all answer with MerchantListingWriteResult, so callers can
     * handle the three writes the same way.
     */
    suspend fun updateMerchantListingPrice(
        accessToken: String,
        listingId: String,
        payload: MerchantListingPricePayload
    ): RepositoryResult<MerchantListingWriteResult> =
        RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车源改价")

    suspend fun publishMerchantListing(
        accessToken: String,
        listingId: String
    ): RepositoryResult<MerchantListingWriteResult> =
        RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车源提交")

    suspend fun delistMerchantListing(
        accessToken: String,
        listingId: String,
        payload: MerchantListingDelistPayload
    ): RepositoryResult<MerchantListingWriteResult> =
        RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车源下架")

    /**
     * Abstract public read that needs no token; the merchant variant below does need one and
     * returns its own parameter type.
     */
    suspend fun getVehicleParameters(listingId: String): RepositoryResult<PublicVehicleParameters>

    suspend fun getMerchantVehicleParameters(
        accessToken: String,
        listingId: String
    ): RepositoryResult<MerchantVehicleParameters> =
        RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车辆参数查询")

    /**
     * Not a suspend function, and it returns null by default, so callers need a path for an empty
     * cache; getCachedAppRegions works the same way.
     */
    fun getCachedVehicleAttributes(): AppVehicleAttributes? = null

    fun getCachedAppRegions(): AppRegions? = null

    /**
     * localVersion is the version the caller already holds, or null if it holds none. The default
     * returns AppVehicleAttributesResult.Failure rather than a RepositoryResult, so callers handle
     * a separate result type.
     */
    suspend fun syncVehicleAttributes(localVersion: String?): AppVehicleAttributesResult {
        return AppVehicleAttributesResult.Failure(
            code = "VEHICLE_ATTRIBUTES_UNAVAILABLE",
            message = "当前客户端暂不支持车辆属性同步"
        )
    }

    /**
     * Mirrors syncVehicleAttributes, using AppRegionsResult and its own failure code.
     */
    suspend fun syncAppRegions(localVersion: String?): AppRegionsResult {
        return AppRegionsResult.Failure(
            code = "REGIONS_UNAVAILABLE",
            message = "当前客户端暂不支持地区同步"
        )
    }

    /**
     * WeChat sign-in returns a WechatLoginResponse, while phone sign-in, registration and binding
     * below return an AppTokenPair directly.
     */
    suspend fun loginWithWechat(payload: WechatLoginPayload): RepositoryResult<WechatLoginResponse> {
        return RepositoryResult.Failure(
            code = "AUTH_UNAVAILABLE",
            message = "当前客户端暂不支持微信登录"
        )
    }

    /**
     * These phone flows take no access token, because they run before a session exists. Their
     * one-line defaults share the AUTH_UNAVAILABLE code.
     */
    suspend fun loginWithPhone(payload: PhoneLoginPayload): RepositoryResult<AppTokenPair> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持手机号登录")
    suspend fun sendPhoneRegistrationCode(payload: PhoneRegisterCodePayload): RepositoryResult<PhoneRegisterCodeResponse> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持手机号注册")
    suspend fun registerWithPhone(payload: PhoneRegisterPayload): RepositoryResult<AppTokenPair> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持手机号注册")
    suspend fun sendPhonePasswordResetCode(payload: PhonePasswordResetCodePayload): RepositoryResult<PhonePasswordResetCodeResponse> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持找回密码")
    suspend fun resetPhonePassword(payload: PhonePasswordResetPayload): RepositoryResult<Unit> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持找回密码")
    /**
     * The only default here coded SMS_UNAVAILABLE instead of AUTH_UNAVAILABLE.
     */
    suspend fun sendPhoneBindingCode(payload: SendPhoneBindingCodePayload): RepositoryResult<PhoneBindingCodeResponse> = RepositoryResult.Failure("SMS_UNAVAILABLE", "当前客户端暂不支持短信验证")
    suspend fun completePhoneBinding(payload: CompletePhoneBindingPayload): RepositoryResult<AppTokenPair> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持手机号绑定")

    suspend fun completeMerchantOnboarding(
        accessToken: String,
        payload: MerchantOnboardingPayload
    ): RepositoryResult<MerchantOnboardingResult> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持商家资料创建")
    }

    /**
     * Abstract, and all three parameters are nullable with null defaults, so it can be called
     * signed out and without known versions.
     */
    suspend fun getAgreements(
        accessToken: String? = null,
        privacyPolicyVersion: String? = null,
        userAgreementVersion: String? = null
    ): RepositoryResult<CurrentAgreements>

    suspend fun bindSalesperson(
        accessToken: String,
        payload: BindSalespersonPayload
    ): RepositoryResult<SalespersonBinding> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持业务员绑定")
    }

    suspend fun logoutAppSession(accessToken: String): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持退出登录")
    }

    /**
     * Uses the refresh token and device id instead of an access token, and on success yields a
     * fresh AppTokenPair.
     */
    suspend fun refreshAppToken(
        refreshToken: String,
        deviceId: String
    ): RepositoryResult<AppTokenPair> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持登录状态恢复")

    /**
     * Its default uses the IM_UNAVAILABLE code.
     */
    suspend fun getTencentImSession(accessToken: String): RepositoryResult<TencentImSession> {
        return RepositoryResult.Failure("IM_UNAVAILABLE", "当前客户端暂不支持腾讯 IM 登录")
    }

    /**
     * Parameter order is targetType, limit, offset. getFavorites instead takes limit, offset,
     * objectType and returns a plain List with no page wrapper, so positional calls do not carry
     * over between them.
     */
    suspend fun getFollows(
        accessToken: String,
        targetType: String? = null,
        limit: Int = 20,
        offset: Int = 0
    ): RepositoryResult<OffsetPage<AppFollowSummary>> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持关注读取")
    }

    suspend fun getFavorites(
        accessToken: String,
        limit: Int = 20,
        offset: Int = 0,
        objectType: String? = null
    ): RepositoryResult<List<AppFavoriteSummary>> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持收藏读取")
    }

    /**
     * Abstract and tokenless; returns the CommercePrice for membership.
     */
    suspend fun getMembershipPrice(): RepositoryResult<CommercePrice>

    /**
     * Offset paging of 20 from offset 0, with an optional query; feedbacks and reports below page
     * the same way but take no query.
     */
    suspend fun getMyPosts(
        accessToken: String,
        limit: Int = 20,
        offset: Int = 0,
        query: String? = null
    ): RepositoryResult<OffsetPage<MyPostSummary>> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持我的帖子读取")
    }

    suspend fun getMyFeedbacks(
        accessToken: String,
        limit: Int = 20,
        offset: Int = 0
    ): RepositoryResult<OffsetPage<MyFeedbackItem>> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持反馈记录读取")
    }

    suspend fun getMyReports(
        accessToken: String,
        limit: Int = 20,
        offset: Int = 0
    ): RepositoryResult<OffsetPage<MyReportItem>> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持举报记录读取")
    }

    /**
     * Publishing and saving a draft take the same PostWritePayload and return the same
     * PostWriteResult; only the method chosen differs.
     */
    suspend fun publishPost(
        accessToken: String,
        payload: PostWritePayload
    ): RepositoryResult<PostWriteResult> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持帖子发布")
    }

    suspend fun savePostDraft(
        accessToken: String,
        payload: PostWritePayload
    ): RepositoryResult<PostWriteResult> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持帖子草稿")
    }

    suspend fun deleteRejectedPost(
        accessToken: String,
        postId: String
    ): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持帖子删除")
    }

    /**
     * On success returns the updated CurrentUserProfile, so callers can replace their copy without
     * a second read.
     */
    suspend fun updateCurrentUser(
        accessToken: String,
        payload: UpdateCurrentUserProfilePayload
    ): RepositoryResult<CurrentUserProfile> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持资料修改")

    /**
     * Every upload takes an AppImageUploadPayload and an onProgress callback that receives an Int,
     * and on success yields a String. The merchant application upload alone adds a scene argument.
     */
    suspend fun uploadProfileAvatar(
        accessToken: String,
        image: AppImageUploadPayload,
        onProgress: (Int) -> Unit
    ): RepositoryResult<String> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持头像上传")

    /**
     * The default limit is 50 here, against 20 for the other lists.
     */
    suspend fun getNotifications(
        accessToken: String,
        cursor: String? = null,
        limit: Int = 50
    ): RepositoryResult<AppNotificationsData> {
        return RepositoryResult.Failure("NOTIFICATION_UNAVAILABLE", "当前客户端暂不支持通知读取")
    }

    suspend fun markNotificationsRead(
        accessToken: String,
        payload: MarkNotificationsReadPayload
    ): RepositoryResult<MarkNotificationsReadResult> {
        return RepositoryResult.Failure("NOTIFICATION_UNAVAILABLE", "当前客户端暂不支持通知已读")
    }

    suspend fun recognizeVehicleLicense(
        accessToken: String,
        payload: VehicleLicenseRecognitionPayload
    ): RepositoryResult<VehicleRecognitionResult> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持行驶证识别")
    }

    suspend fun lookupVehicleVin(
        accessToken: String,
        payload: VehicleVinLookupPayload
    ): RepositoryResult<VehicleVinData> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持 VIN 查询")
    }

    suspend fun uploadVehicleImage(
        accessToken: String,
        image: AppImageUploadPayload,
        onProgress: (Int) -> Unit
    ): RepositoryResult<String> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车辆图片上传")

    suspend fun uploadVehicleAttachment(
        accessToken: String,
        image: AppImageUploadPayload,
        onProgress: (Int) -> Unit
    ): RepositoryResult<String> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车辆资料上传")

    suspend fun uploadFeedbackImage(
        accessToken: String,
        image: AppImageUploadPayload,
        onProgress: (Int) -> Unit
    ): RepositoryResult<String> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持反馈截图上传")

    suspend fun uploadMerchantApplicationImage(
        accessToken: String,
        image: AppImageUploadPayload,
        scene: String,
        onProgress: (Int) -> Unit
    ): RepositoryResult<String> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持商家申请图片上传")

    suspend fun uploadPostImage(
        accessToken: String,
        image: AppImageUploadPayload,
        onProgress: (Int) -> Unit
    ): RepositoryResult<String> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持帖子图片上传")

    suspend fun uploadVehicleInspectionReport(
        accessToken: String,
        image: AppImageUploadPayload,
        onProgress: (Int) -> Unit
    ): RepositoryResult<String> = RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持检测报告上传")

    /**
     * active chooses between setting and clearing the follow, so one method serves both
     * directions; the favorite and like setters below follow the same rule.
     */
    suspend fun setFollow(
        accessToken: String,
        payload: AppFollowPayload,
        active: Boolean
    ): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持关注操作")
    }

    suspend fun setListingFavorite(accessToken: String, listingId: String, active: Boolean): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持车源收藏")
    }

    /**
     * The payload travels with the listing id, and the default reports CONTACT_UNAVAILABLE.
     */
    suspend fun revealListingContact(
        accessToken: String,
        listingId: String,
        payload: RevealListingContactPayload
    ): RepositoryResult<ListingContactReveal> {
        return RepositoryResult.Failure("CONTACT_UNAVAILABLE", "当前客户端暂不支持联系方式展示")
    }

    suspend fun setPostFavorite(accessToken: String, postId: String, active: Boolean): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持帖子收藏")
    }

    suspend fun setPostLike(accessToken: String, postId: String, active: Boolean): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持帖子点赞")
    }

    suspend fun setCommentLike(accessToken: String, commentId: String, active: Boolean): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持评论点赞")
    }

    suspend fun createReport(accessToken: String, payload: CreateReportPayload): RepositoryResult<Unit> {
        return RepositoryResult.Failure("AUTH_UNAVAILABLE", "当前客户端暂不支持举报")
    }

    /**
     * Abstract and not a suspend function, like the two cache getters; every implementation must
     * supply its own body.
     */
    fun close()
}
