/*
 * Walks a first-run user through a fixed sequence of order-list tutorial steps inside an inflated
 * panel. The current step is stored in login preferences, so the panel can be rebuilt at the same
 * point. startTutorial must run first, because initTutorialUI both restores the views for the
 * stored step and installs the slide-out listener that swaps in the next message. Each transition
 * slides the text out, sets tutorialString and saves the new step, and the listener writes that
 * string once the slide finishes. Step 2 sends a test order and waits, moving on when the hosting
 * screen reports progress or after a nine-second fallback; the last step hides the panel and
 * notifies tutorialListener.
 */
package com.galralor.restaurantapp.utils.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.galralor.restaurantapp.LocalDatabaseManager
import com.galralor.restaurantapp.R
import com.galralor.restaurantapp.ResourceMng
import com.galralor.restaurantapp.data.api.ApiHandler
import com.galralor.restaurantapp.data.api.OrderApiHandler
import com.galralor.restaurantapp.data.api.model.OrdersResponse
import com.galralor.restaurantapp.data.local.LoginPreferenceUtils
import com.galralor.restaurantapp.data.local.OrdersUnreadPreferenceUtils
import com.galralor.restaurantapp.socketHeartbeat.ServiceMessageSocket
import com.galralor.restaurantapp.utils.TutorialStep
import com.galralor.restaurantapp.utils.TutorialStep.*

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import okhttp3.ResponseBody

/**
 * Panel whose transitions are driven by its own button and by the hosting screen calling
 * nextStepTutorial and checkForSettingStep5.
 */
class TutorialLayout : LinearLayout {

    /**
     * Receives a single callback once the final step's slide-out delay has passed and the panel is
     * gone.
     */
    interface TutorialListener {
        fun onTutorialCompleted()
    }

    var tutorialListener: TutorialListener? = null
    private val resMng by lazy { ResourceMng.getInstance(context) }
    /**
     * Read once, on first use; a later change of logged-in user is not picked up by this view.
     */
    private val userId: Int by lazy {
        LoginPreferenceUtils.instance(context).userId
    }

    /**
     * Holds only the latest request subscription; starting the follow-up orders fetch replaces the
     * reference to the test-order one.
     */
    private var disposable: Disposable? = null
    /**
     * One Animation instance is reused for every slide-out, so the listener set in initTutorialUI
     * applies to all transitions.
     */
    private val tutorialAnimation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.go_left_animation)
    }

    /**
     * Message the slide-out listener writes into the text view when the animation ends; each
     * transition assigns it right after starting the animation.
     */
    private var tutorialString = ""

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)

    constructor(context: Context, attrSet: AttributeSet?, defStyleAttr: Int)
            : super(context, attrSet, defStyleAttr) {
        // Attaching with attachToRoot true makes the layout's child views reachable through
        // findViewById on this view.
        LayoutInflater.from(context).inflate(R.layout.layout_tutorial, this, true)
    }

    /**
     * Restores the views to match the stored step without animating. For example, if the stored
     * step is STEP_3 when the screen is rebuilt, the button is hidden and the progress circle is
     * shown.
     */
    private fun initTutorialUI() {
        val currentStep = TutorialStep.getFromInt(LoginPreferenceUtils.instance(context).firstTimeStep)

        val button = findViewById<TextView>(R.id.tutorialButton).apply {
            text = resMng.getString(R.string.screen_order_list_tutorial_next, "screen_order_list_tutorial_next")
        }
        // The level argument plays no part on button paths: steps 1 and 2 advance on fromButton
        // alone, and step 5 finishes on it.
        button.setOnClickListener { nextStepTutorial(true, STEP_1) }
        val text = findViewById<TextView>(R.id.text_view_tutorial)
        val progressBar = findViewById<ProgressBar>(R.id.progress_circle_tutorial)
        val imageView = findViewById<ImageView>(R.id.image_view_tutorial)

        // Any other step leaves the inflated layout's views as they are.
        when (currentStep) {
            STEP_1 -> {
                progressBar.visibility = GONE
                imageView.visibility = INVISIBLE
                text.visibility = View.VISIBLE
                text.text = resMng.getString(R.string.screen_order_list_tutorial_1, "screen_order_list_tutorial_1")
                button.visibility = VISIBLE
            }
            STEP_2 -> {
                imageView.visibility = INVISIBLE
                text.text = resMng.getString(R.string.screen_order_list_tutorial_2, "screen_order_list_tutorial_2")
                button.visibility = VISIBLE
            }
            STEP_3 -> {
                imageView.visibility = INVISIBLE
                button.visibility = GONE
                progressBar.visibility = View.VISIBLE
                text.text = resMng.getString(R.string.screen_order_list_tutorial_3, "screen_order_list_tutorial_3")
            }
            STEP_4 -> {
                progressBar.visibility = GONE
                text.text = resMng.getString(R.string.screen_order_list_tutorial_4, "screen_order_list_tutorial_4")
                imageView.visibility = VISIBLE
                button.visibility = GONE
            }
            STEP_5 -> {
                text.text = resMng.getString(R.string.screen_order_list_tutorial_5, "screen_order_list_tutorial_5")
                button.text = resMng.getString(R.string.screen_order_list_tutorial_ok, "screen_order_list_tutorial_ok")
                button.visibility = View.VISIBLE
                imageView.visibility = INVISIBLE
            }
            else -> {
            }
        }

        // Set here rather than in the constructor because it captures the view references looked
        // up above.
        tutorialAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                text.text = tutorialString
                text.startAnimation(AnimationUtils.loadAnimation(context, R.anim.go_from_right_animation))
                // The image slides in only with the step 4 message, matched by substring against
                // that resource text.
                if (text.text.toString().contains(resMng.getString(R.string.screen_order_list_tutorial_4, "screen_order_list_tutorial_4"))) {
                    imageView.visibility = VISIBLE
                    imageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.go_from_right_animation))
                }
            }
        })
    }

    /**
     * Resets to step 1 only on first use with a local index count of zero; otherwise the views
     * keep the state restored by initTutorialUI.
     */
    fun startTutorial() {
        initTutorialUI()

        val isFirstTime = LoginPreferenceUtils.instance(context).firstTimeUse
        val localDbMng = LocalDatabaseManager.getInstance(context)

        if (isFirstTime) {
            if (localDbMng.indexCount == 0) {
                // Unread-order preferences stored under the current user's id are cleared before
                // the first message is shown.
                OrdersUnreadPreferenceUtils.instance(context).clear(userId.toString())
                findViewById<TextView>(R.id.text_view_tutorial).text =
                    resMng.getString(R.string.screen_order_list_tutorial_1, "screen_order_list_tutorial_1")

                LoginPreferenceUtils.instance(context).saveFirstTimeStep(STEP_1.value)
            }
        }
    }

    /**
     * Entry point for the hosting screen; the button-only transitions of steps 1 and 2 can't be
     * reached this way.
     */
    fun nextStepTutorial(goToLevel: TutorialStep) {
        nextStepTutorial(false, goToLevel)
    }

    /**
     * Each branch pairs the stored step with a trigger. For example, a stored STEP_3 with
     * goToLevel STEP_4 advances to step 4, while a stored STEP_3 with any other level does
     * nothing.
     */
    private fun nextStepTutorial(fromButton: Boolean, goToLevel: TutorialStep) {
        val isFirstTime = LoginPreferenceUtils.instance(context).firstTimeUse
        val currentStep = TutorialStep.getFromInt(LoginPreferenceUtils.instance(context).firstTimeStep)
        // Read at the start of each call, so a flag saved just before a call is taken into account
        // by that call.
        val isFirstAnotherOrder = LoginPreferenceUtils.instance(context).isFirstTimeAnotherOrder

        val button = findViewById<TextView>(com.galralor.restaurantapp.R.id.tutorialButton)
        val text = findViewById<TextView>(R.id.text_view_tutorial)
        val progressBar = findViewById<ProgressBar>(R.id.progress_circle_tutorial)
        val imageView = findViewById<ImageView>(R.id.image_view_tutorial)

        val loginPreferenceUtils = LoginPreferenceUtils.instance(context)

        if (isFirstTime) {
            if (currentStep == STEP_1 && fromButton) {
                imageView.visibility = View.INVISIBLE
                text.startAnimation(tutorialAnimation)
                tutorialString = resMng.getString(R.string.screen_order_list_tutorial_2, "screen_order_list_tutorial_2")
                loginPreferenceUtils.saveFirstTimeStep(STEP_2.value)
            } else if (currentStep == STEP_2 && fromButton) {
                // The request's result does not move the step; the step advances only through
                // goToLevel STEP_4 or the delayed fallback below.
                sendTestOrderRequest()

                imageView.visibility = View.INVISIBLE
                button.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                text.startAnimation(tutorialAnimation)
                tutorialString = resMng.getString(R.string.screen_order_list_tutorial_3, "screen_order_list_tutorial_3")
                loginPreferenceUtils.saveFirstTimeStep(STEP_3.value)
                // If the tutorial is still waiting on step 3 after the delay, skip ahead to the final step
                handler.postDelayed({
                    // Both values are read again when the delayed block runs, so reaching any
                    // other step during the 9000 ms wait cancels the skip.
                    val isFirstTimeCurrent = loginPreferenceUtils.firstTimeUse
                    val currentCurrentStep =
                        TutorialStep.getFromInt(loginPreferenceUtils.firstTimeStep)
                    if (isFirstTimeCurrent && currentCurrentStep == STEP_3) {
                        loginPreferenceUtils.saveFirstTimeStep(STEP_5.value)
                        loginPreferenceUtils.saveFirstTimeAnotherOrder(true)
                        // STEP_6 matches no branch's level; this call finishes the tutorial
                        // through the stored STEP_5 together with the another-order flag saved
                        // just above.
                        nextStepTutorial(fromButton = false, goToLevel = STEP_6)
                    }
                }, 9000)
            } else if (currentStep == STEP_3 && goToLevel == STEP_4) {
                progressBar.visibility = View.GONE
                text.startAnimation(tutorialAnimation)
                tutorialString = resMng.getString(R.string.screen_order_list_tutorial_4, "screen_order_list_tutorial_4")
                loginPreferenceUtils.saveFirstTimeStep(STEP_4.value)
            } else if (currentStep == STEP_4 && goToLevel == STEP_1) {
                progressBar.visibility = View.GONE
                imageView.visibility = View.INVISIBLE
                text.startAnimation(tutorialAnimation)
                button.visibility = View.VISIBLE
                tutorialString = resMng.getString(R.string.screen_order_list_tutorial_1, "screen_order_list_tutorial_1")
                loginPreferenceUtils.saveFirstTimeStep(STEP_1.value)
            } else if (currentStep == STEP_5 && (fromButton || isFirstAnotherOrder)) {
                text.startAnimation(tutorialAnimation)
                // First use is turned off at once, before the delayed hide, so any later call goes
                // to the else branch below.
                LoginPreferenceUtils.instance(context).saveFirstTimeUse(false)
                loginPreferenceUtils.saveFirstTimeStep(STEP_5.value)
                // Delay finish for play animation
                handler.postDelayed({
                    // The delay comes from the tutorial animation duration resource, letting the
                    // slide-out finish before the panel disappears.
                    visibility = View.GONE
                    tutorialListener?.onTutorialCompleted()
                }, resources.getInteger(R.integer.tutorial_animation_duration).toLong())
            }
        } else {
            // Once first use is off, finishing from step 5 is the only transition left.
            if (currentStep == STEP_5 && (fromButton || isFirstAnotherOrder)) {
                // Play animation
                text.startAnimation(tutorialAnimation)
                LoginPreferenceUtils.instance(context).saveFirstTimeUse(false)
                loginPreferenceUtils.saveFirstTimeStep(STEP_5.value)

                // Delay finish for play animation
                handler.postDelayed({
                    visibility = View.GONE
                    tutorialListener?.onTutorialCompleted()
                }, resources.getInteger(R.integer.tutorial_animation_duration).toLong())
            }
        }
    }

    private fun sendTestOrderRequest() {
        val orderApiHandler = OrderApiHandler()
        // Results are delivered on the main thread, and failures go to the shared error handler.
        disposable = orderApiHandler.sendTestOrder(context)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sendTestOrderSuccess(it) }, { sendTestOrderError(it) })
    }

    private fun sendTestOrderSuccess(responseBody: ResponseBody) {
        if (!ServiceMessageSocket.mSocketConnected) {
            // Without a socket connection, fetch the orders directly
            val orderApiHandler = OrderApiHandler()
            disposable = orderApiHandler.getOrders(context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ getOrdersSuccess(it) }, { getOrdersError(it) })
        }
    }

    private fun getOrdersSuccess(getOrdersResponse: OrdersResponse) {
    }

    private fun getOrdersError(throwable: Throwable) {
        ApiHandler.handleCommonError(throwable, "MainActivity", "getOrdersError")
    }

    private fun sendTestOrderError(throwable: Throwable) {
        ApiHandler.handleCommonError(throwable, "TutorialLayout", "sendTestOrderError")
    }

    /**
     * Called by the hosting screen to move from step 4 to step 5; the check is made on the text
     * shown rather than on the stored step.
     */
    fun checkForSettingStep5() {
        val button = findViewById<TextView>(com.galralor.restaurantapp.R.id.tutorialButton)
        val text = findViewById<TextView>(R.id.text_view_tutorial)
        val imageView = findViewById<ImageView>(R.id.image_view_tutorial)

        // An exact match is required, so if the step 4 slide-out has not ended yet, the text still
        // holds the previous message and nothing changes.
        if (text.text.toString().contentEquals(resMng.getString(R.string.screen_order_list_tutorial_4, "screen_order_list_tutorial_4"))) {
            text.text = resMng.getString(R.string.screen_order_list_tutorial_5, "screen_order_list_tutorial_5")
            button.text = resMng.getString(R.string.screen_order_list_tutorial_ok, "screen_order_list_tutorial_ok")
            button.visibility = View.VISIBLE
            imageView.visibility = View.INVISIBLE
            // Only the step is saved here; first use stays on until a button tap finishes the
            // tutorial through the step 5 branch.
            LoginPreferenceUtils.instance(context).saveFirstTimeStep(STEP_5.value)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // With the listener cleared, a delayed finish that runs after detaching reports completion
        // to no one.
        tutorialListener = null
        // A request still in flight is dropped with the view.
        disposable?.dispose()
    }
}
