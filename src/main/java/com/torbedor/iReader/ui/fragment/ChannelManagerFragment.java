/*
 * Lets the user manage reading channels in two grids: a draggable "my channels" grid and a "more
 * channels" grid. Tapping moves a channel between the grids with an animation, and the move to the
 * other grid waits for that animation to end. During that time the animating flag, together with
 * the grid's own dragging state, blocks new input through isBusy. Setup runs in a fixed order:
 * onCreateView reads the arguments, initData builds the adapters and remaps the selection, then
 * bindListeners wires the views. exit reports the result to the listener, then calls saveChannels
 * and closes the fragment.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelInfo;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.MoreChannelAdapter;
import com.torbedor.iReader.ui.adapter.MyChannelAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChannelManagerPresenter;
import com.torbedor.iReader.ui.view.booklibrary.DraggableGridView;
import com.torbedor.iReader.ui.view.booklibrary.GridLayoutDimens;
import com.torbedor.iReader.ui.view.booklibrary.MoreChannelGridView;

import java.util.ArrayList;
import java.util.LinkedList;

import channelsync.ChannelStringUtil;

public class ChannelManagerFragment extends BaseFragment<ChannelManagerPresenter>
        implements AdapterView.OnItemClickListener
{
    /**
     * Argument key for the channel list the caller was showing; initData compares it against the
     * stored my-channel list to find the selected channel again.
     */
    public static final String KEY_ORIGINAL_CHANNELS = "original_channels";
    /**
     * Argument key for the selected index within the list stored under KEY_ORIGINAL_CHANNELS, not
     * within myChannels.
     */
    public static final String KEY_CURR_SELECTED     = "currSelected";


    private View              rootView;
    private ViewGroup         myChannelContainer;
    private ViewGroup         moreChannelContainer;
    private DraggableGridView myChannelGrid;
    private MoreChannelGridView moreChannelGrid;
    private ScrollView        scrollView;

    private TextView editTextView;
    private TextView operationTextView;

    private MyChannelAdapter   myChannelAdapter;
    private MoreChannelAdapter moreChannelAdapter;
    /**
     * These three lists come from ChannelManager's channel map in initData, and saveChannels
     * serializes these fields directly rather than reading back from the adapters.
     */
    private ArrayList<Channel> myChannels;
    private ArrayList<Channel> moreChannels;
    private ArrayList<Channel> activityChannels;


    /**
     * First holds the index into originalChannels taken from the arguments; initData then remaps
     * it to an index into myChannels.
     */
    private int                  selectedPosition;
    private String               currentChannelId;
    private ArrayList<Channel>   originalChannels;

    /**
     * Set to true in bindListeners on API 16 and above; animateChannelPanel then puts the
     * more-channel container on a hardware layer, but only while a channel moves from my to more.
     */
    private boolean hardwareLayerEnabled;

    private int  unusedPosition;
    private boolean unusedFlag;

    /**
     * Receives the final list, the selected index and the adapter's changed flag from exit.
     */
    private OnChannelsChangedListener channelsChangedListener;

    /**
     * 用户是否操作过频道
     */
    private boolean      channelsChanged;
    /**
     * Set to true when an item or panel move starts. It is cleared only at the end of the item
     * move, 20 ms after the first redraw that follows the data swap.
     */
    private boolean animating;


    /**
     * Callers pass KEY_CURR_SELECTED and KEY_ORIGINAL_CHANNELS here; without a bundle,
     * selectedPosition stays 0 and originalChannels stays null.
     */
    public static ChannelManagerFragment newInstance(Bundle bundle) {
        ChannelManagerFragment fragment = newInstance();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The presenter is given this fragment before any arguments are set, so both factory methods
     * return a fragment with a presenter.
     */
    public static ChannelManagerFragment newInstance() {
        ChannelManagerFragment fragment = new ChannelManagerFragment();
        fragment.setPresenter(new ChannelManagerPresenter(fragment));
        return fragment;
    }


    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.channel_manager);
        mToolbar.setNavigationIcon(R.drawable.booklibrary_channel_manager_close_icon_selector);
    }


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            selectedPosition = arguments.getInt(KEY_CURR_SELECTED, 0);
            originalChannels = arguments.getParcelableArrayList(KEY_ORIGINAL_CHANNELS);
        }
        // Inflated without a parent, so the layout's root layout params are ignored and the
        // fragment base class attaches the returned view.
        rootView = inflater.inflate(R.layout.booklibrary_window_channel_manager, null, true);

        scrollView = (ScrollView) rootView.findViewById(R.id.sv_channel_manager);
        myChannelContainer = (ViewGroup) rootView.findViewById(R.id.rl_user_channel_grid);
        moreChannelContainer = (ViewGroup) rootView.findViewById(R.id.rl_more_channel_grid);
        editTextView = (TextView) rootView.findViewById(R.id.tv_edit);
        operationTextView = (TextView) rootView.findViewById(R.id.tv_channel_operation);
        myChannelGrid = (DraggableGridView) rootView.findViewById(R.id.grid_my_channel);
        moreChannelGrid = (MoreChannelGridView) rootView.findViewById(R.id.grid_add_channel);

        myChannelGrid.setMotionEventSplittingEnabled(false);
        myChannelGrid.setMotionEventSplittingEnabled(false);

        // initData needs the grids found above; bindListeners then reads the edit state of the
        // grid that initData has already filled.
        initData();
        bindListeners();

        // 将更多频道区域放到我的频道区域下方
        rootView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moreChannelContainer.getLayoutParams();
                layoutParams.topMargin = myChannelContainer.getHeight();
                moreChannelContainer.setLayoutParams(layoutParams);
            }
        });

        return rootView;
    }

    /**
     * Reads the lists from ChannelManager and gives the grids their adapters. If the caller's list
     * differs from the stored one, it marks the adapter changed, so exit will save, and it finds
     * the selected channel by id again. Example: originalChannels [A,B,C] with selectedPosition 2
     * (C) and myChannels [B,C] give a new selectedPosition of 1. An id that is empty or not found
     * gives 0.
     */
    private void initData() {
        myChannels = (ArrayList<Channel>) ChannelManager.getInstance().getChannelMap().get("channel_my");
        moreChannels = (ArrayList<Channel>) ChannelManager.getInstance().getChannelMap().get("channel_more");
        activityChannels = (ArrayList<Channel>) ChannelManager.getInstance().getChannelMap().get("channel_activity");
        currentChannelId = ChannelManager.getInstance().getChannelJson();

        myChannelAdapter = new MyChannelAdapter(myChannels);
        moreChannelAdapter = new MoreChannelAdapter(moreChannels);
        myChannelGrid.setAdapter(myChannelAdapter);
        moreChannelGrid.setAdapter(moreChannelAdapter);

        // ArrayList.equals compares element by element with Channel.equals, so the same channels
        // in the same order count as unchanged and the incoming index is kept as is.
        if (originalChannels != null && !originalChannels.equals(myChannels)) {
            myChannelAdapter.setChanged(true);
            String channelId = originalChannels.get(selectedPosition).id;
            int count = myChannels == null ? 0 : myChannels.size();
            selectedPosition = 0;
            if (!TextUtils.isEmpty(channelId)) {
                for (int i = 0; i < count; i++) {
                    if (channelId.equals(myChannels.get(i).id)) {
                        selectedPosition = i;
                        break;
                    }
                }
            }
        }
        myChannelAdapter.setSelectedPosition(selectedPosition);
        myChannelAdapter.notifyDataSetChanged();
    }

    /**
     * The close icon goes through exit, so closing is ignored while a move is in progress.
     */
    @Override
    public void onNavigationClick(View v) {
        exit();
    }

    /**
     * 绑定各类监听
     */
    private void bindListeners() {

        // The edit toggle only flips when nothing is animating or being dragged; the click is
        // logged for analytics either way.
        editTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy()) {
                    boolean isEditableNow = myChannelGrid.isEditMode();
                    BEvent.event(isEditableNow ? "channel-done" : "channel-edit");
                    myChannelGrid.setEditMode(!isEditableNow);
                }
                EventMapData map = new EventMapData();
                map.page_type = "all_channel";
                map.cli_res_type = "edit";
                Util.clickEvent(map);
            }
        });


        // The grid reports its edit-state changes back here, so the labels and adapter also follow
        // edit mode when the grid leaves it on its own, for example from onBackPress.
        myChannelGrid.setOnEditStateChangedListener(new DraggableGridView.OnEditStateChangedListener() {
            @Override
            public void onEditStateChanged(boolean isEditableNow) {
                setEditMode(isEditableNow);
            }
        });
        myChannelGrid.setOnDragHappenedListener(new DraggableGridView.OnDragHappenedListener() {

            @Override
            public void onDragHappened(boolean isDragHappened) {
                // This is plain assignment, not OR, so the latest drag report wins; the move
                // handlers set it to true separately.
                channelsChanged = isDragHappened;
            }

            @Override
            public void onItemMoved(int position) {
                // Analytics failures, for example from a bad position, are swallowed so that
                // logging can never interrupt reordering.
                try {
                    EventMapData map = new EventMapData();
                    map.page_type = "all_channel";
                    map.cli_res_type = "move";
                    map.cli_res_name = myChannelAdapter.getChannel(position).name;
                    Util.clickEvent(map);
                } catch (Throwable e) {
                }
            }
        });

        myChannelGrid.setOnItemClickListener(this);
        moreChannelGrid.setOnItemClickListener(this);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hardwareLayerEnabled = true;
        }
    }

    /**
     * Switches the two labels between editing and browsing text, then updates the adapter before
     * asking the grid to refresh, so the grid redraws with the adapter's new mode.
     */
    private void setEditMode(boolean isEditableNow) {
        editTextView.setText(isEditableNow ? getResources().getString(R.string.channel_editing_finish)
                : getResources().getString(R.string.channel_editing));
        operationTextView.setText(isEditableNow ? getResources().getString(R.string.channel_drag_order)
                : getResources().getString(R.string.channel_change));

        myChannelAdapter.setEditMode(isEditableNow);
        myChannelGrid.refreshEditState();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Ignores taps that come within 100 ms of the previous one, or during an animation or
        // drag, so a second tap cannot start a move while the first is still running.
        if (Util.inQuickClick(100) || isBusy()) {
            return;
        }

        switch (parent.getId()) {
            case R.id.grid_my_channel:
                // 当用户处于编辑状态时, 如果点击可编辑的频道, 则将其移至更多频道
                if (myChannelGrid.isEditMode()) {
                    if (myChannelAdapter.getChannel(position).isEditable) {
                        animateMyToMore(parent, view, position);
                        return;
                    }
                }

                try {
                    EventMapData map = new EventMapData();
                    map.page_type = "all_channel";
                    map.cli_res_type = "freq";
                    map.cli_res_name = myChannelAdapter.getChannel(position).name;
                    map.block_type = "tab";
                    map.block_name = "切换频道";
                    Util.clickEvent(map);
                } catch (Throwable e) {
                }

                // The listener reads the selected position from the adapter in exit, so it must be
                // set before exit is called.
                myChannelAdapter.setSelectedPosition(position);
                exit();
                break;
            // 当用户点击更多频道中的频道时, 将其移至  我的频道
            case R.id.grid_add_channel:
                // The channel lookup below still sees the old data, because the adapters are only
                // swapped after the animation ends.
                animateMoreToMy(parent, view, position);

                try {
                    EventMapData map = new EventMapData();
                    map.page_type = "all_channel";
                    map.cli_res_type = "freq";
                    map.cli_res_name = moreChannelAdapter.getChannel(position).name;
                    map.block_type = "tab";
                    map.block_name = "添加更多频道";
                    Util.clickEvent(map);
                } catch (Throwable e) {
                }

                break;
        }

    }

    /**
     * 将频道从我的频道移至更多频道
     */
    private void animateMyToMore(AdapterView<?> parent, View view, int position) {
        if (isBusy()) {
            return;
        }

        // Marks the channel as changed by the user; saveChannels uses this flag to clear
        // ChannelManager.enabled.
        channelsChanged = true;

        Channel channel = (Channel) parent.getAdapter().getItem(position);

        // Makes the moving cell look like a plain "more" item before it starts moving.
        view.findViewById(R.id.iv_editing).setVisibility(View.INVISIBLE);
        ((TextView) view.findViewById(R.id.tv_channel))
                .setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));

        myChannelGrid.setDrawingTopPosition(position);
        myChannelGrid.invalidate();

        int[] from = new int[2];
        int[] to = new int[2];
        view.getLocationInWindow(from);
        // The target is the next free cell after the last child of the more grid, in window
        // coordinates like from.
        computeNextSlotPosition(moreChannelGrid, to);

        // The same row offset drives both the panel slide and the moving item's end point, so the
        // item lands on its cell even while the panel is still moving.
        animateItemMove(myChannelGrid, view, position, channel, from, to, getMoveOffset(true), true);
        animateChannelPanel(getMoveOffset(true), true);
    }

    /**
     * 将频道从更多频道移至我的频道
     */
    private void animateMoreToMy(AdapterView<?> parent, View view, final int position) {
        if (isBusy()) {
            return;
        }

        channelsChanged = true;

        Channel channel = (Channel) parent.getAdapter().getItem(position);

        // A channel added while in edit mode shows the edit icon right away, because it will
        // become an editable my-channel; the tag icon is hidden either way.
        view.findViewById(R.id.iv_editing).setVisibility(myChannelGrid.isEditMode() ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.iv_tag).setVisibility(View.INVISIBLE);
        int[] from = new int[2];
        int[] to = new int[2];
        view.getLocationInWindow(from);
        computeNextSlotPosition(myChannelGrid, to);

        animateItemMove(moreChannelGrid, view, position, channel, from, to, getMoveOffset(false), false);
        animateChannelPanel(getMoveOffset(false), false);
    }

    /**
     * Animates the tapped view to its target cell and slides every later cell back one slot, all
     * over 400 ms. After the animation ends it swaps the data between the adapters and clears the
     * animating flag once the new layout has been drawn.
     */
    private void animateItemMove(final GridView gridView, final View view, final int position, final Channel item, final int[] from, final int[] to, int rowMoved, final boolean isMyToMore) {
        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                myChannelGrid.setIsToOtherGridAnimating(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The swap is posted rather than run inside the animator callback, so the adapter
                // notifications happen outside the animation frame.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isMyToMore) {
                            myChannelAdapter.removeChannel(position);
                            moreChannelAdapter.addChannel(item);
                        } else {
                            moreChannelAdapter.removeChannel(position);
                            myChannelAdapter.addChannel(item);
                        }

                        myChannelAdapter.notifyDataSetChanged();
                        moreChannelAdapter.notifyDataSetChanged();
                        myChannelGrid.setIsToOtherGridAnimating(false);

                        final ViewTreeObserver vto = myChannelGrid.getViewTreeObserver();
                        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // The listener removes itself, so it only watches the first redraw
                                // after the swap; animating is cleared 20 ms later, and input
                                // resumes only after the new layout is on screen.
                                vto.removeOnPreDrawListener(this);

                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        animating = false;
                                    }
                                }, 20);
                                return true;
                            }
                        });
                    }
                });
            }
        };

        float startX = view.getTranslationX();
        float startY = view.getTranslationY();
        // This is a window-space difference, so it becomes the view's translation within its own
        // grid.
        float toX = to[0] - from[0];
        float toY = to[1] - from[1];

        // Corrects for the panel moving by rowMoved. For my→more the target cell rises with the
        // panel: with a 100 px row and 10 px spacing, rowMoved is -110, so a toY of 500 becomes
        // 390. For more→my, the view's own grid slides down by 110, so that amount is subtracted.
        float centerY = isMyToMore ? toY + rowMoved : toY - rowMoved;
        ObjectAnimator moveX = ObjectAnimator.ofFloat(view, "translationX", startX, toX);
        final ObjectAnimator moveY = ObjectAnimator.ofFloat(view, "translationY", startY, centerY);

        moveY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Below API 18 the view and the grid are invalidated by hand on every frame, once
                // the view is past the grid's bottom edge or whenever it is moving more→my.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (view.getY() > gridView.getHeight() - view.getHeight() || !isMyToMore) {
                        view.invalidate();
                        gridView.invalidate();
                    }
                }
            }
        });

        AnimatorSet moveViewSet = new AnimatorSet();
        moveViewSet.playTogether(moveX, moveY);

        int[] currPosition = new int[2];
        LinkedList<Animator>  animators = new LinkedList<>();
        // Counts the cells after the tapped one; each of these slides back one slot.
        int itemSize = gridView.getCount() - 1 - position;
        for (int i = 0; i < itemSize; i++) {
            View nextView = gridView.getChildAt(position + i + 1);
            // Each cell moves to the slot index just before its own, on a 4-column grid: x =
            // (index % 4) × (width + spacing) and y = (index / 4) × (height + spacing). Example:
            // with cell 5 removed, cell 6 goes to index 5, which is column 1, row 1.
            int currtentPosition = position + i + 1 - 1;
            currPosition[0] = currtentPosition % 4 * (gridView.getChildAt(position).getWidth() + GridLayoutDimens.horizontalSpacing);
            currPosition[1] = currtentPosition / 4 * (gridView.getChildAt(position).getHeight() + GridLayoutDimens.verticalSpacing);

            ObjectAnimator moveX1 = ObjectAnimator.ofFloat(nextView, "x", currPosition[0]);
            ObjectAnimator moveY1 = ObjectAnimator.ofFloat(nextView, "y", currPosition[1]);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(moveX1, moveY1);
            animators.add(set);
        }
        animators.add(moveViewSet);
        // 播放动画
        AnimatorSet moveSet = new AnimatorSet();

        moveSet.addListener(listenerAdapter);
        moveSet.playTogether(animators);
        // Set before start, so isBusy already returns true for any tap that arrives during this
        // frame.
        animating = true;
        moveSet.setInterpolator(new AccelerateDecelerateInterpolator());
        moveSet.setDuration(400);
        moveSet.start();
    }

    /**
     * Returns how far the more panel must move, or 0 when the row count does not change. Moving
     * my→more with a count where count % 4 == 1 (such as 9) leaves the last row empty, so the
     * offset is minus one row. Moving more→my with a count divisible by 4 opens a new row, so the
     * offset is plus one row.
     */
    public int getMoveOffset(boolean isMyToMore) {
        int move = 0;
        if (isMyToMore && myChannelGrid.getCount() % 4 == 1 || !isMyToMore && myChannelGrid.getCount() % 4 == 0) {
            if (isMyToMore) {
                move = -(GridLayoutDimens.verticalSpacing + myChannelGrid.getChildAt(0).getHeight());
            } else {
                move = GridLayoutDimens.verticalSpacing + moreChannelGrid.getChildAt(0).getHeight();
            }
        }

        return move;
    }

    /**
     * A distance of 0 does nothing. Otherwise the panel slides by the distance over 400 ms; 100 ms
     * after that, the slide is turned into a top margin based on the my-container's new height,
     * and the translation is reset to 0.
     */
    private void animateChannelPanel(int distance, final boolean isMyToMore) {
        if (distance != 0) {
            AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (hardwareLayerEnabled && isMyToMore) {
                        moreChannelContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (hardwareLayerEnabled && isMyToMore) {
                        moreChannelContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moreChannelContainer.getLayoutParams();
                            layoutParams.topMargin = myChannelContainer.getHeight();
                            moreChannelContainer.setLayoutParams(layoutParams);
                            moreChannelContainer.setTranslationY(0);
                        }
                    }, 100);
                }
            };

            float translationY = moreChannelContainer.getTranslationY();
            moreChannelContainer.animate().translationY(translationY + distance).setDuration(400)
                    .setListener(listenerAdapter).start();
        }
    }


    /**
     * 计算下一个拖动view将要放下的位置视窗内的getX, getY
     *
     * @param gridView
     * @param position 返回值
     */
    public void computeNextSlotPosition(GridView gridView, int[] position) {
        // Finds the window position of the next free cell. It starts from the last child: when
        // count % 4 == 0 that child is in column 3, so it steps back 3 columns and down one row;
        // otherwise it steps one column to the right. Example: with 8 items, the last item is at
        // column 3, row 1, so the result is column 0, row 2. An empty grid returns the grid's own
        // position.
        if (gridView.getCount() != 0) {
            if (gridView.getChildAt(gridView.getCount() - 1) != null) {
                gridView.getChildAt(gridView.getCount() - 1).getLocationInWindow(position);// 视窗内坐标
            }

            if (gridView.getCount() % 4 == 0) {
                position[0] -= 3 * (gridView.getChildAt(0).getWidth() + GridLayoutDimens.horizontalSpacing);
                position[1] += gridView.getChildAt(0).getHeight() + GridLayoutDimens.verticalSpacing;
            } else {
                position[0] += gridView.getChildAt(0).getWidth() + GridLayoutDimens.horizontalSpacing;
            }
        } else {
            gridView.getLocationInWindow(position);
        }
    }

    public void saveChannels() {
        // 判断频道是否重新排序
        if (myChannelAdapter.isChanged()) {
            ChannelInfo channelInfo = new ChannelInfo();
            if (myChannels == null) {
                channelInfo.myJson = ChannelStringUtil.toJson(null, 0);
            } else {
                ArrayList<Channel> data = new ArrayList<>(myChannels);

                channelInfo.myJson = ChannelStringUtil.toJson(data, 0);

                // Collects the ids in display order, for the id-only JSON.
                ArrayList<String> my = new ArrayList<>();

                for (int i = 0; i < data.size(); i++) {
                    my.add(data.get(i).id);
                }

                channelInfo.channelJson = ChannelStringUtil.toIdJson(my);
            }

            // The intersection keeps the activity channels that are still in the more list, using
            // Channel.equals; these become ownActivityJson, while activityJson stores the full
            // activity list.
            ArrayList<Channel> tmp = new ArrayList<>(activityChannels);
            tmp.retainAll(moreChannels);
            channelInfo.activityJson = ChannelStringUtil.toJson(activityChannels, 2);
            channelInfo.ownActivityJson = ChannelStringUtil.toJson(tmp, 2);

            channelInfo.moreJson = ChannelStringUtil.toJson(moreChannels, 1);
            // The timestamp is stored in seconds.
            channelInfo.updateTime = System.currentTimeMillis() / 1000;
            // Once the user has moved a channel, the flag is cleared, and nothing here sets it
            // back to true.
            if (ChannelManager.enabled) {
                ChannelManager.enabled = !channelsChanged;
            }
            LOG.I("postChannelList", "saveChannels: " + channelInfo.channelJson);
            ChannelManager.getInstance().saveInfo(channelInfo);
        }
    }

    /**
     * Busy means an item or panel animation is running or a cell is being dragged; exit, the edit
     * toggle, item clicks and the move methods all check this.
     */
    private boolean isBusy() {
        return animating || myChannelGrid.isDragging();
    }

    /**
     * Always consumes the back press. In edit mode it leaves edit mode, but only when not busy. A
     * busy edit-mode grid goes to exit instead, which also does nothing while busy.
     */
    @Override
    public boolean onBackPress() {
        // 当处于编辑状态时, 点击返回键, 退出编辑状态
        if (myChannelGrid != null && myChannelGrid.isEditMode() && !isBusy()) {
            myChannelGrid.setEditMode(false);
        } else { // 否则直接退出编辑窗口
            exit();
        }
        return true;
    }

    public void setOnChannelsChangedListener(OnChannelsChangedListener listener) {
        channelsChangedListener = listener;
    }

    /**
     * Does nothing while busy, so a close request during an animation is dropped, not queued. The
     * listener is called before saving and closing.
     */
    public void exit() {
        if (!isBusy()) {
            if (channelsChangedListener != null) {
                channelsChangedListener.onChannelsChanged(myChannels, myChannelAdapter.getSelectedPosition(), myChannelAdapter.isChanged());
            }
            saveChannels();
            finish();
        }
    }

    /**
     * Implemented by the fragment's host to receive the reordered list and the selected index.
     */
    public interface OnChannelsChangedListener {
        void onChannelsChanged(ArrayList<Channel> myChannels, int selectedPosition, boolean changed);
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    public boolean isTranslucentStatus() {
        return true;
    }

    @Override
    public boolean needsetFitsSystemWindows() {
        return false;
    }

    @Override
    protected int onCreateAnimation(boolean enter) {
        // Entering uses a style resource, while exiting returns an animation resource.
        if (enter) {
            return R.style.pushBottomInAnimation;
        } else {
            return R.anim.options_panel_exit;
        }
    }
}
