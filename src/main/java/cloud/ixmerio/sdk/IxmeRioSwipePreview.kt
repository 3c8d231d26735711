/*
 * A ConstraintLayout that hosts a three-page ViewPager2 and keeps pulling it back to the middle
 * page, so a swipe acts as a drag preview rather than real navigation. The public setters, start
 * and release write into LiveData fields, and those fields are handed to the pager adapter through
 * the property object built in adapter, along with the shared _preview reference. start shows the
 * view, clears the release flag and posts the keys, while release does the reverse. useCloseButton
 * only reaches its LiveData after a layout pass shows the view is tall enough.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import cloud.ixmerio.sdk.common.extension.dpToPx
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.launch

class IxmeRioSwipePreview @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attributeSet, defStyleAttr) {
    /**
     * Inflates the layout into this view itself on first access; pager reads from it, so the first
     * use of pager triggers inflation.
     */
    private val view by lazy {
        View.inflate(context, R.layout.view_preview_swipe_ixmerio, this)
    }
    private val pager by lazy {
        view.findViewById<ViewPager2>(R.id.viewPreviewSwipePreviewPager)
    }
    internal val lifecycleOwnerLiveData = MutableLiveData<LifecycleOwner>()
    internal val startLiveData = MutableLiveData<Triple<String?, String?, String?>>()
    internal val releaseLiveData = MutableLiveData<Boolean>()
    internal val onCloseListenerLiveData = MutableLiveData<IxmeRioPreview.OnCloseListener>()
    internal val onClickListenerLiveData = MutableLiveData<OnClickListener?>()
    /**
     * The adapter gets this same reference, so preview returns whatever it holds at read time,
     * which may be null.
     */
    internal val _preview = AtomicReference<IxmeRioPreview?>()
    val preview: IxmeRioPreview?
        get() = _preview.get()
    /**
     * Starts false, so no close button is requested until useCloseButton passes its height check.
     */
    internal val useCloseButtonLiveData = MutableLiveData<Boolean>(false)

    private val adapter by lazy {
        IxmeRioSwipePreviewPager(object : IxmeRioSwipePreviewPagerProperty {
            override val pager: View get() = this@IxmeRioSwipePreview.pager

            override val lifecycleOwnerLiveData: LiveData<LifecycleOwner> get() =
                this@IxmeRioSwipePreview.lifecycleOwnerLiveData

            override val parent: View get() = this@IxmeRioSwipePreview

            override val preview: AtomicReference<IxmeRioPreview?> get() = this@IxmeRioSwipePreview._preview

            override val startLiveData: LiveData<Triple<String?, String?, String?>> get() =
                this@IxmeRioSwipePreview.startLiveData

            override val releaseLiveData: LiveData<Boolean> get() =
                this@IxmeRioSwipePreview.releaseLiveData

            override val onCloseListenerLiveData: LiveData<IxmeRioPreview.OnCloseListener> get() =
                this@IxmeRioSwipePreview.onCloseListenerLiveData

            override val onClickListenerLiveData: LiveData<OnClickListener?> get() =
                this@IxmeRioSwipePreview.onClickListenerLiveData

            override val useCloseButtonLiveData: LiveData<Boolean> get() = this@IxmeRioSwipePreview.useCloseButtonLiveData

        })
    }

    init {

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Recomputed on every scroll frame from the threshold of 0.5: at position 0 an offset
            // of 0.7 gives true and 0.3 gives false, and at position 1 an offset of 0.3 gives true
            // and 0.6 gives false; other positions keep the last value.
            var canRestore = true
            val threshold = 0.5F
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)

                when (position) {
                    0 -> {
                        canRestore = positionOffset > 1 - threshold
                    }

                    1 -> {
                        canRestore = positionOffset < threshold
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (canRestore) {
                    // The animated jump back to page 1 makes pages 0 and 2 serve only as room to
                    // swipe into.
                    pager.setCurrentItem(1, true)
                }
            }
        })
        // position is the page's distance from the centre in page widths; pages more than one
        // width away are hidden with alpha 0.
        pager.setPageTransformer { page, position ->
            val pageWidth = page.width
            val pageHeight = page.height

            when {
                position < -1 -> { // 왼쪽으로 한 페이지 넘게 벗어난 경우
                    page.alpha = 0f
                }

                position <= 1 -> { // -1 ~ 1 범위, 화면에 걸쳐 보이는 페이지
                    // 지정한 축소 비율(minScale 0.8f)에서 시작
                    val minScale = 0.8f
                    // At position 0 the scale is 1, at ±0.1 it is 0.9, and from ±0.2 outward it
                    // stays at the 0.8 floor.
                    val scaleFactor = max(minScale, 1f - abs(position))
                    // Example: with width 1000, height 2000 and scale 0.9, the horizontal margin
                    // is 50 and the vertical margin is 2000 × 0.1 / 4 = 50, so translationX is 0
                    // at position -0.1 and 100 at position 0.1.
                    val horizontalMarginLarge = pageWidth * (1f - scaleFactor) / 2f
                    val verticalMarginLarge = pageHeight * (1f - scaleFactor) / 2f / 2f

                    // 기본적으로 페이지가 scale만큼 작아졌을 때, 작아진 폭의 절반만큼 위치를 옮겨야 가운데 정렬이 됨
                    // 위치(position)가 음수(왼쪽)이면 세로 여백 값만큼 빼고, 그 외에는 더해서 조정
                    page.translationX = if (position < 0) {
                        horizontalMarginLarge - verticalMarginLarge
                    } else {
                        horizontalMarginLarge + verticalMarginLarge
                    }

                    // 축소
                    page.scaleX = scaleFactor
                    page.scaleY = scaleFactor

                    // Maps scales from 0.8 to 1 onto 0 to 1, so alpha runs from 0.95 to 1; a scale
                    // of 0.9 gives 0.5 and an alpha of 0.975.
                    val normalizedScale = (scaleFactor - minScale) / (1f - minScale)
                    val alphaValue = 0.95f + (1f - 0.95f) * normalizedScale
                    page.alpha = alphaValue
                }

                else -> { // 오른쪽으로 한 페이지 넘게 벗어난 경우
                    page.alpha = 0f
                }
            }
        }
        pager.adapter = adapter
        // Three placeholder items give one page on each side of the centre; once the list is
        // applied, the callback centres on page 1 without animation.
        adapter.submitList(listOf(Unit, Unit, Unit)){
            pager.setCurrentItem(1, false)
        }
    }

    fun release(){
        // The release flag is set before the keys are cleared to nulls, and only then is the view
        // hidden.
        releaseLiveData.value = true
        startLiveData.value = Triple(null,null,null)
        visibility = GONE
    }

    fun setLifecycleObserver(owner: LifecycleOwner){
        lifecycleOwnerLiveData.value = owner
    }

    fun setOnCloseListener(listener: IxmeRioPreview.OnCloseListener) {
        onCloseListenerLiveData.value = listener
    }


    fun setOnPreviewClickListener(listener: OnClickListener) {
        onClickListenerLiveData.value = listener
    }

    @JvmOverloads
    fun start(accessKey: String?, campaignKey: String?, referrer: String? = null) {
        // Recentres without animation before showing the view, and clears the release flag before
        // posting the new keys.
        pager.setCurrentItem(1, false)
        visibility = View.VISIBLE
        releaseLiveData.value = false
        startLiveData.value = Triple(accessKey,campaignKey, referrer)
    }

    /**
     * Does nothing unless the context is a LifecycleOwner; otherwise it adds a one-shot layout
     * listener that decides whether canUse is posted.
     */
    fun useCloseButton(canUse: Boolean){
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Heights under 10 px count as not yet laid out, so the listener stays
                    // registered and waits for the next layout pass.
                    if (height < 10) {
                        return
                    }
                    // A laid-out view shorter than 60 dp drops the listener without posting,
                    // leaving useCloseButtonLiveData at its previous value.
                    if (height < 60.dpToPx(context)) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        return
                    }
                    useCloseButtonLiveData.value = canUse
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }

            })
        }

    }
}
