/*
 * Turns a list of program guide widgets into RecyclerView rows, with one view holder class per
 * widget type. getItemViewType reports the widget type's ordinal, onCreateViewHolder maps that
 * ordinal back to the enum and inflates the matching layout and holder, and onBindViewHolder hands
 * the widget to that holder's setWidget. Media paths on the widgets are resolved under
 * DataManager's media file path. Clicks either go to the listener, drive ScriptManager, or toggle
 * a widget's open state through ProgramGuideManager. Script and open-state clicks end with
 * notifyDataSetChanged, so bound rows are rebuilt and their selected or open look recomputed.
 */
package com.allenix.allenix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allenix.allenix.R;
import com.allenix.allenix.components.data.DataManager;
import com.allenix.allenix.components.programguide.ProgramGuideManager;
import com.allenix.allenix.components.programguide.widgets.BaseProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.ButtonProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.MultiButtonProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.ProgramGuideWidgetButton;
import com.allenix.allenix.components.programguide.widgets.SingleImageProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.UFCFightProgramGuideWidget;
import com.allenix.allenix.components.programguide.widgets.UFCFightResultProgramGuideWidget;
import com.allenix.allenix.components.scripting.ScriptManager;
import com.allenix.allenix.helpers.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProgramGuideWidgetAdapter extends RecyclerView.Adapter<ProgramGuideWidgetAdapter.ProgramGuideWidgetViewHolder> {

    private final String TAG = ProgramGuideWidgetAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * The caller's list is kept by reference; size, types and items are read from it on every
     * call, so changes to it need a notify call to show.
     */
    private List<BaseProgramGuideWidget> mWidgets;
    /**
     * May be null; every click path checks it before use.
     */
    private ProgramGuideViewListener mListener;

    ProgramGuideWidgetAdapter(Context context, List<BaseProgramGuideWidget> widgets, ProgramGuideViewListener listener) {
        this.mWidgets = widgets;
        this.mListener = listener;
        mContext = context;
    }

    @Override
    public ProgramGuideWidgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the ordinal produced by getItemViewType, so indexing values() recovers the
        // same enum constant.
        BaseProgramGuideWidget.WidgetType widgetType = BaseProgramGuideWidget.WidgetType.values()[viewType];
        switch (widgetType) {
            case SingleImage:
                View singleImageWidgetView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.single_image_widget_view, parent, false);
                return new SingleImageWidgetViewHolder(singleImageWidgetView);
            case UFCFight:
                View ufcFightWidgetView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.ufc_fight_widget_view, parent, false);
                return new UFCFightWidgetViewHolder(ufcFightWidgetView);
            case UFCFightResult:
                View ufcFightResultWidgetView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.ufc_fight_result_widget_view, parent, false);
                return new UFCFightResultWidgetViewHolder(ufcFightResultWidgetView);
            case Button:
                View buttonWidgetView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.button_widget_view, parent, false);
                return new ButtonWidgetViewHolder(buttonWidgetView);
            case MultiButton:
                View multiButtonWidgetView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_multi_button_widget_view, parent, false);
                return new MultiButtonWidgetViewHolder(multiButtonWidgetView);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(ProgramGuideWidgetViewHolder holder, int position) {
        // The holder was created for this position's view type, so the cast inside setWidget
        // matches the widget's class.
        holder.setWidget(mWidgets.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return mWidgets.get(position).getType().ordinal();
    }

    @Override
    public int getItemCount() {
        return mWidgets.size();
    }

    /**
     * The abstract view holder class from which all view holders extend
     */
    abstract class ProgramGuideWidgetViewHolder extends RecyclerView.ViewHolder {

        private ProgramGuideWidgetViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Each subclass casts the widget to its own widget class and replaces any state left from
         * an earlier bind, because holders are recycled.
         */
        abstract void setWidget(BaseProgramGuideWidget widget);

    }

    /**
     * Shows a background image stretched to screen width with image buttons placed on it at
     * fractional positions, each button's look tracking the script it controls.
     */
    private class MultiButtonWidgetViewHolder extends ProgramGuideWidgetViewHolder {

        private ImageView ivButtonBg;
        private ImageView ivButtonBgOverlay;
        private FrameLayout frameContainer;
        private FrameLayout frameMultiButton;

        /**
         * Background height divided by width; 1 (square) when there is no image or it fails to
         * load. setWidget sets it before configureButton reads it for button placement.
         */
        private float widgetAspectRatio = 1;

        private MultiButtonWidgetViewHolder(View itemView) {
            super(itemView);
            ivButtonBg = itemView.findViewById(R.id.iv_button_bg);
            ivButtonBgOverlay = itemView.findViewById(R.id.iv_button_bg_overlay);
            frameMultiButton = itemView.findViewById(R.id.frame_multi_button);
            frameContainer = itemView.findViewById(R.id.frame_container);
        }

        void setWidget(BaseProgramGuideWidget widget) {
            final MultiButtonProgramGuideWidget multiButtonProgramGuideWidget = (MultiButtonProgramGuideWidget) widget;
            // The holder may be recycled, so the previous widget's buttons, background, ratio and
            // height are cleared before new ones are set.
            frameMultiButton.removeAllViews();
            ivButtonBg.setImageDrawable(null);
            widgetAspectRatio = 1;
            frameContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (!TextUtils.isEmpty(multiButtonProgramGuideWidget.getImagePath())) {
                try {
                    Uri selectedImage = Uri.fromFile(new File(DataManager.getInstance().getMediaFilePath() +
                            "/" +
                            multiButtonProgramGuideWidget.getImagePath()));
                    if (null != selectedImage) {
                        // On IOException the catch only prints the trace, leaving the ratio at 1
                        // and the full-size container set above.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), selectedImage);
                        ivButtonBg.setImageBitmap(bitmap);
                        float mainImageWidth = bitmap.getWidth();
                        float mainImageHeight = bitmap.getHeight();
                        // Example: a 1080x540 image gives 0.5; on a 1440 px wide screen the frame
                        // becomes 720 px high.
                        widgetAspectRatio = mainImageHeight / mainImageWidth;
                        int screenWidth = Utils.getScreenWidthInPixels(mContext);
                        int frameHeight = (int) (screenWidth * widgetAspectRatio);
                        FrameLayout.LayoutParams frameContainerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, frameHeight);
                        // Width is forced to MATCH_PARENT so only the derived height carries the
                        // image's ratio.
                        frameContainerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        frameContainer.setLayoutParams(frameContainerLayoutParams);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                ivButtonBg.setImageDrawable(null);
            }
            List<ProgramGuideWidgetButton> buttonList = multiButtonProgramGuideWidget.getProgramGuideWidgetButtons();
            // Buttons are built only after the ratio is final, since their vertical positions
            // scale with it.
            for (int i = 0; i < buttonList.size(); i++) {
                configureButton(buttonList.get(i), multiButtonProgramGuideWidget);
            }
        }

        /**
         * Sets the selected state, which picks the active image in the button's StateListDrawable.
         * A button is selected only when its script is the active script and the state fits its
         * action: start buttons while playing, pause buttons while paused, stop buttons while not
         * playing. Action types without a case here leave the state untouched.
         */
        private void updateButton(ImageButton view, ProgramGuideWidgetButton programGuideWidgetButton) {
            String activeScriptId = null;
            if (ScriptManager.getInstance().getActiveScript() != null) {
                activeScriptId = ScriptManager.getInstance().getActiveScript().getId();
            }
            ScriptManager.ScriptStateType scriptState = ScriptManager.getInstance().getScriptState();
            // With no active script or no known state, nothing can be highlighted.
            if ((activeScriptId == null) || (scriptState == null)) {
                view.setSelected(false);
            } else {
                switch (programGuideWidgetButton.getProgramGuideWidgetButtonAction().getActionType()) {
                    case BUTTON_WIDGET_ACTION_START_SCRIPT:
                    case BUTTON_WIDGET_ACTION_START_OR_RESUME_SCRIPT:
                        if (programGuideWidgetButton.getProgramGuideWidgetButtonAction().getActionData().getScriptId().equals(activeScriptId)) {
                            switch (scriptState) {
                                case SCRIPT_STATE_TYPE_PLAYING:
                                    view.setSelected(true);
                                    break;
                                default:
                                    view.setSelected(false);
                                    break;
                            }
                        } else {
                            view.setSelected(false);
                        }
                        break;
                    case BUTTON_WIDGET_ACTION_PAUSE_SCRIPT:
                    case BUTTON_WIDGET_ACTION_PAUSE_OR_RESUME_SCRIPT:
                        if (programGuideWidgetButton.getProgramGuideWidgetButtonAction().getActionData().getScriptId().equals(activeScriptId)) {
                            switch (scriptState) {
                                case SCRIPT_STATE_TYPE_PAUSED:
                                    view.setSelected(true);
                                    break;
                                default:
                                    view.setSelected(false);
                                    break;
                            }
                        } else {
                            view.setSelected(false);
                        }
                        break;
                    case BUTTON_WIDGET_ACTION_STOP_SCRIPT:
                        if (programGuideWidgetButton.getProgramGuideWidgetButtonAction().getActionData().getScriptId().equals(activeScriptId)) {
                            switch (scriptState) {
                                case SCRIPT_STATE_TYPE_NOT_PLAYING:
                                    view.setSelected(true);
                                    break;
                                default:
                                    view.setSelected(false);
                                    break;
                            }
                        } else {
                            view.setSelected(false);
                        }
                        break;
                }
            }
        }


        /**
         * Creates a fresh ImageButton for one button definition and adds it to the frame. Width is
         * a fraction of screen width, height follows the normal image's ratio, and the button is
         * centred on its fractional x and y within the widget.
         */
        private void configureButton(final ProgramGuideWidgetButton programGuideWidgetButton, final MultiButtonProgramGuideWidget multiButtonProgramGuideWidget) {
            Log.e(TAG, "setWidget: " + programGuideWidgetButton.getX() + ":" + programGuideWidgetButton.getY() + ":" + programGuideWidgetButton.getWidth());
            int widgetWidthInPixels = Utils.getScreenWidthInPixels(mContext);
            int widgetHeightInPixels = (int) (widgetAspectRatio * widgetWidthInPixels);
            final ImageButton view = new ImageButton(mContext);
            // The button's id string must parse as an integer, or parseInt throws
            // NumberFormatException.
            view.setId(Integer.parseInt(programGuideWidgetButton.getId()));
            Bitmap pressedStateBitmap = null;
            Bitmap normalImageBitmap = BitmapFactory.decodeFile(DataManager.getInstance().getMediaFilePath() +
                    "/" +
                    programGuideWidgetButton.getNormalImagePath());
            // If the normal image cannot be decoded, the button is never added to the frame.
            if (normalImageBitmap != null) {
                float normalImageWidth = normalImageBitmap.getWidth();
                float normalImageHeight = normalImageBitmap.getHeight();
                float normalImageAspectRatio = normalImageHeight / normalImageWidth;
                if ((programGuideWidgetButton.getPressedImagePath() != null) && !TextUtils.isEmpty(programGuideWidgetButton.getPressedImagePath())) {
                    pressedStateBitmap = BitmapFactory.decodeFile(DataManager.getInstance().getMediaFilePath() +
                            "/" +
                            programGuideWidgetButton.getPressedImagePath());
                }
                //setting the image for the active state
                Bitmap activeStateBitmap = null;
                if ((programGuideWidgetButton.getActiveImagePath() != null) && !TextUtils.isEmpty(programGuideWidgetButton.getActiveImagePath())) {
                    activeStateBitmap = BitmapFactory.decodeFile(DataManager.getInstance().getMediaFilePath() +
                            "/" +
                            programGuideWidgetButton.getActiveImagePath());
                }
                // StateListDrawable uses the first state set that matches, in the order added, so
                // a selected button shows its active image even while pressed; the empty set
                // matches every state and serves as the fallback.
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(mContext.getResources(), activeStateBitmap));
                drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(mContext.getResources(), pressedStateBitmap));
                drawable.addState(new int[]{}, new BitmapDrawable(mContext.getResources(), normalImageBitmap));
                view.setBackground(drawable);


                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /***setting action here***/
                        String scriptId = programGuideWidgetButton.getProgramGuideWidgetButtonAction().getActionData().getScriptId();
                        // A click with a null or empty script id does nothing, the broadcast-view
                        // action included, and triggers no refresh.
                        if (scriptId != null && !TextUtils.isEmpty(scriptId)) {
                            switch (programGuideWidgetButton.getProgramGuideWidgetButtonAction().getActionType()) {
                                case BUTTON_WIDGET_ACTION_START_SCRIPT:
                                    ScriptManager.getInstance().startScript(scriptId);
                                    break;
                                case BUTTON_WIDGET_ACTION_START_OR_RESUME_SCRIPT:
                                    ScriptManager.getInstance().startOrResumeScript(scriptId);
                                    break;
                                case BUTTON_WIDGET_ACTION_PAUSE_SCRIPT:
                                    ScriptManager.getInstance().pauseScript(scriptId);
                                    break;
                                case BUTTON_WIDGET_ACTION_PAUSE_OR_RESUME_SCRIPT:
                                    ScriptManager.getInstance().pauseOrResumeScript(scriptId);
                                    break;
                                case BUTTON_WIDGET_ACTION_STOP_SCRIPT:
                                    ScriptManager.getInstance().stopScript(scriptId);
                                    break;
                                case BUTTON_WIDGET_ACTION_SHOW_BROADCAST_VIEW:
                                    if (mListener != null) {
                                        mListener.onWidgetClicked(multiButtonProgramGuideWidget);
                                    }
                                    break;
                            }
                            // Rebinding every row reruns updateButton, so highlights on all
                            // multi-button widgets follow the new script state.
                            notifyDataSetChanged();
                        }
                    }
                });


                // Example: screen 1080 px and width 0.25 give 270 px; a 200x100 normal image
                // (ratio 0.5) gives a height of 135 px.
                int buttonWidth = (int) (Utils.getScreenWidthInPixels(mContext) * programGuideWidgetButton.getWidth());
                int buttonHeight = (int) (buttonWidth * normalImageAspectRatio);
                Log.e(TAG, "view: " + buttonWidth + ":" + buttonHeight);

                // The selection is applied before the button is attached, so it appears with the
                // right image.
                updateButton(view, programGuideWidgetButton);

                Log.e(TAG, "widget: Height:" + widgetHeightInPixels + ", Width: " + widgetWidthInPixels + ", Aspect Ratio: " + widgetAspectRatio);
                FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
                // Subtracting half the size centres the button on the point: x 0.5 on 1080 px
                // gives 540 - 135 = 405. With ratio 0.5 the widget is 540 px high, so y 0.5 gives
                // 270 - 67 = 203.
                viewLayoutParams.leftMargin = (int) (widgetWidthInPixels * programGuideWidgetButton.getX()) - buttonWidth / 2;
                viewLayoutParams.topMargin = (int) (widgetHeightInPixels * programGuideWidgetButton.getY()) - buttonHeight / 2;
                Log.e(TAG, "view: Top:" + viewLayoutParams.topMargin + ", Right: " + viewLayoutParams.rightMargin);
                view.setLayoutParams(viewLayoutParams);
                frameMultiButton.addView(view);
            } else {
                view.setBackground(null);
            }
        }
    }


    /**
     * The layout root is itself the ImageView; it shows the widget image or nothing, and forwards
     * clicks to the listener.
     */
    private class ButtonWidgetViewHolder extends ProgramGuideWidgetViewHolder {

        private ButtonWidgetViewHolder(View itemView) {
            super(itemView);
        }

        void setWidget(final BaseProgramGuideWidget widget) {
            ButtonProgramGuideWidget buttonProgramGuideWidget = (ButtonProgramGuideWidget) widget;
            ImageView iv = (ImageView) itemView;
            if (!TextUtils.isEmpty(buttonProgramGuideWidget.getImagePath())) {
                iv.setImageURI(Uri.fromFile(new File(DataManager.getInstance().getMediaFilePath() +
                        "/" +
                        buttonProgramGuideWidget.getImagePath())));
            } else {
                iv.setImageDrawable(null);
            }
            // The listener is replaced on each bind, so a click reports the widget bound now, not
            // one from before recycling.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onWidgetClicked(widget);
                    }
                }
            });
        }
    }

    /**
     * Same scheme as the button holder: the root ImageView shows the widget's image, cleared when
     * the path is empty, and clicks go to the listener.
     */
    private class SingleImageWidgetViewHolder extends ProgramGuideWidgetViewHolder {

        private SingleImageWidgetViewHolder(View itemView) {
            super(itemView);
        }

        void setWidget(final BaseProgramGuideWidget widget) {
            SingleImageProgramGuideWidget singleImageProgramGuideWidget = (SingleImageProgramGuideWidget) widget;
            ImageView iv = (ImageView) itemView;
            if (!TextUtils.isEmpty(singleImageProgramGuideWidget.getImagePath())) {
                iv.setImageURI(Uri.fromFile(new File(DataManager.getInstance().getMediaFilePath() +
                        "/" +
                        singleImageProgramGuideWidget.getImagePath())));
            } else {
                iv.setImageDrawable(null);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onWidgetClicked(widget);
                    }
                }
            });
        }
    }

    /**
     * Shows a fight result as one of three states: locked, closed or open. Tapping toggles between
     * open and closed and stores the choice.
     */
    private class UFCFightResultWidgetViewHolder extends ProgramGuideWidgetViewHolder {

        private ImageView mBackgroundImageView;
        private TextView mRoundLabel;
        private TextView mTimeLabel;
        private TextView mWinTypeLabel;
        private TextView mNoResultsLabel;
        /**
         * The widget from the latest bind; the click handler reads it when tapped, not when set.
         */
        private UFCFightResultProgramGuideWidget mWidget;

        private UFCFightResultWidgetViewHolder(View itemView) {
            super(itemView);
            mBackgroundImageView = itemView.findViewById(R.id.ufc_fight_result_iv);
            mRoundLabel = itemView.findViewById(R.id.ufc_fight_result_round_tv);
            mTimeLabel = itemView.findViewById(R.id.ufc_fight_result_time_tv);
            mWinTypeLabel = itemView.findViewById(R.id.ufc_fight_result_wintype_tv);
            mNoResultsLabel = itemView.findViewById(R.id.ufc_fight_result_no_results_tv);
            // Fonts are loaded once per holder creation rather than on every bind.
            Typeface akzidenzGroteskProBoldCnUFC = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/AkzidenzGroteskPro-BoldCnUFC.otf");
            Typeface klavikaUFCRegular = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/KlavikaUFC-Regular.otf");
            mWinTypeLabel.setTypeface(akzidenzGroteskProBoldCnUFC);
            mRoundLabel.setTypeface(klavikaUFCRegular);
            mTimeLabel.setTypeface(klavikaUFCRegular);
            mNoResultsLabel.setTypeface(klavikaUFCRegular);
        }

        void setWidget(BaseProgramGuideWidget widget) {
            mWidget = (UFCFightResultProgramGuideWidget) widget;
            // Locked takes precedence over open, so a locked widget never shows results.
            if (widget.isLocked()) {
                mBackgroundImageView.setImageResource(R.drawable.ufc_fight_result_locked);
                mRoundLabel.setVisibility(View.GONE);
                mTimeLabel.setVisibility(View.GONE);
                mWinTypeLabel.setVisibility(View.GONE);
                mNoResultsLabel.setVisibility(View.GONE);
            } else if (widget.isOpen()) {
                mBackgroundImageView.setImageResource(R.drawable.ufc_fight_result_open);
                // An open widget with no win type shows only the no-results label.
                if (TextUtils.isEmpty(mWidget.getWinType())) {
                    mRoundLabel.setVisibility(View.GONE);
                    mTimeLabel.setVisibility(View.GONE);
                    mWinTypeLabel.setVisibility(View.GONE);
                    mNoResultsLabel.setVisibility(View.VISIBLE);
                } else {
                    mWinTypeLabel.setVisibility(View.VISIBLE);
                    // When a win type is present, round and time are uppercased too, so they must
                    // be non-null then.
                    mWinTypeLabel.setText(mWidget.getWinType().toUpperCase());
                    mRoundLabel.setVisibility(View.VISIBLE);
                    mRoundLabel.setText(mWidget.getRound().toUpperCase());
                    mTimeLabel.setVisibility(View.VISIBLE);
                    mTimeLabel.setText(mWidget.getTime().toUpperCase());
                    mNoResultsLabel.setVisibility(View.GONE);
                }
            } else {
                mBackgroundImageView.setImageResource(R.drawable.ufc_fight_result_closed);
                mRoundLabel.setVisibility(View.GONE);
                mTimeLabel.setVisibility(View.GONE);
                mWinTypeLabel.setVisibility(View.GONE);
                mNoResultsLabel.setVisibility(View.GONE);
            }
            // Locked widgets ignore taps; otherwise the open flag is flipped on the widget, stored
            // through ProgramGuideManager, and the list is rebound so the new state is drawn.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWidget.isLocked()) {
                        return;
                    }
                    boolean widgetOpen = !mWidget.isOpen();
                    mWidget.setOpen(widgetOpen);
                    ProgramGuideManager.getInstance().setWidgetOpen(mWidget, widgetOpen);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Layers an overlay image over a background image, each loaded from the media path. Each is
     * cleared when its path is empty, so a recycled holder keeps no old image. Clicks go to the
     * listener.
     */
    private class UFCFightWidgetViewHolder extends ProgramGuideWidgetViewHolder {

        private ImageView mBackgroundImageView;
        private ImageView mOverlayImageView;

        private UFCFightWidgetViewHolder(View itemView) {
            super(itemView);
            mBackgroundImageView = itemView.findViewById(R.id.ufc_fight_background_iv);
            mOverlayImageView = itemView.findViewById(R.id.ufc_fight_overlay_iv);
        }

        void setWidget(final BaseProgramGuideWidget widget) {
            UFCFightProgramGuideWidget ufcFightProgramGuideWidget = (UFCFightProgramGuideWidget) widget;
            if (!TextUtils.isEmpty(ufcFightProgramGuideWidget.getBackgroundImagePath())) {
                mBackgroundImageView.setImageURI(Uri.fromFile(new File(DataManager.getInstance().getMediaFilePath() +
                        "/" +
                        ufcFightProgramGuideWidget.getBackgroundImagePath())));
            } else {
                mBackgroundImageView.setImageDrawable(null);
            }
            if (!TextUtils.isEmpty(ufcFightProgramGuideWidget.getOverlayImagePath())) {
                mOverlayImageView.setImageURI(Uri.fromFile(new File(DataManager.getInstance().getMediaFilePath() +
                        "/" +
                        ufcFightProgramGuideWidget.getOverlayImagePath())));
            } else {
                mOverlayImageView.setImageDrawable(null);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onWidgetClicked(widget);
                    }
                }
            });
        }
    }
}
