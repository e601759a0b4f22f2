/*
 * RecyclerView adapter that binds each Call to a row showing name, direction, time, duration and a
 * contact-photo circle that doubles as a selection checkbox. Taps are not handled here: a
 * selection toggle flips Call.isSelected, marks a one-shot check animation and posts
 * CHECKED_CHANGED to the owner's Handler, while a plain tap posts PLAY with the call. The toggled
 * row is then rebound, and binding plays a flip animation once, swapping the photo for a grey
 * circle, or back, at its midpoint. The dataset is held by reference, so changes made through
 * setData, addItem or removeAllItems need a notify call from the caller.
 */
package com.sollatra.automaticcallrecorder.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollatra.automaticcallrecorder.R;
import com.sollatra.automaticcallrecorder.utils.TimeUtils;
import com.sollatra.automaticcallrecorder.views.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class CallAdapter extends RecyclerView.Adapter<CallAdapter.ViewHolder> {

    /**
     * Message what codes sent to the Handler given in the constructor.
     */
    public static final int PLAY = 1, CHECKED_CHANGED = 4;
    public static final int FAVOURITE = 2;

    private Context context;
    private List<Call> mDataset = new ArrayList<>();
    public int groupId = -1;
    /**
     * Set by setFurther; rows created afterwards use call_item_further instead of call_item.
     */
    private boolean isFurther;
    private Handler mHandler;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout mainLayout;
        public ObjectAnimator anim, alpha, alphaReverse;

        public ViewHolder(FrameLayout mainLayout) {
            super(mainLayout);
            this.mainLayout = mainLayout;

            // Squeezes the circle to zero width and back, 130 ms each way, so the repeat fires
            // when it is edge-on; that is where the image gets swapped.
            anim = ObjectAnimator.ofFloat(this.mainLayout.findViewById(R.id.circleImg), "scaleX", 1f, 0f);
            anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.setRepeatCount(1);
            anim.setDuration(130);

            // The check mark fades in only after a 130 ms delay, as the circle starts to widen
            // again.
            alpha = ObjectAnimator.ofFloat(this.mainLayout.findViewById(R.id.ic_check), "alpha", 0f, 1f);
            alpha.setStartDelay(130);
            alpha.setDuration(130);

            // The fade-out starts at once, with no delay.
            alphaReverse = ObjectAnimator.ofFloat(this.mainLayout.findViewById(R.id.ic_check), "alpha", 1f, 0f);
            alphaReverse.setDuration(130);

        }
    }

    public CallAdapter(Context context, List<Call> dataset, Handler handler) {
        this.context = context;
        this.mDataset = dataset;
        mHandler = handler;
    }

    public void setFurther() {
        isFurther = true;
    }

    public List<Call> getData() {
        return mDataset;
    }

    public void setData(List<Call> dataset) {
        this.mDataset = dataset;
    }

    public void addItem(Call newCall) {
        this.mDataset.add(newCall);
    }

    public void removeAllItems() {
        this.mDataset.clear();
    }

    @Override
    public CallAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout v = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate((!isFurther ? R.layout.call_item : R.layout.call_item_further), parent, false);
        return new ViewHolder(v);
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Call call = mDataset.get(position);
        boolean incoming = call.isIncomingCall();

        // Elements feeding
        ((TextView) holder.mainLayout.findViewById(R.id.name)).setText(call.getDisplayName());
        ((ImageView) holder.mainLayout.findViewById(R.id.type_img)).setImageResource(incoming ? R.drawable.incoming : R.drawable.outcoming);
        ((TextView) holder.mainLayout.findViewById(R.id.time)).setText(TimeUtils.getTimeDescription(context, call.getCallDate()));

        // Milliseconds become whole seconds shown as mm:ss: 125000 gives 125, shown as "02:05";
        // minutes above 99 simply take more digits.
        int duration = (int) (call.getCallDuration() / 1000);
        ((TextView) holder.mainLayout.findViewById(R.id.duration)).setText(String.format("%02d:%02d", duration/60, duration%60));

        // Only the default layout gets a subtitle.
        if(!isFurther)
            ((TextView) holder.mainLayout.findViewById(R.id.subtittle)).setText(incoming ? R.string.incoming_description : R.string.outgoing_description);

        holder.mainLayout.findViewById(R.id.rating).setVisibility(call.isFavouriteCall() ? View.VISIBLE : View.GONE);

        // The animated branch runs once per toggle: the flag is cleared first, so a later rebind,
        // for example while scrolling, takes the static branch.
        if (call.shouldShowCheckAnimation()) {
            call.setShowCheckAnimation(false);

            // Before the flip the circle shows the old state: a newly selected call starts from
            // its photo, a deselected one from the grey circle, and updatePhotoImg puts in the new
            // image at the repeat.
            if (call.isSelected) {

                // Loading profile image
                if (call.getPhoto() != null)
                    ((CircularImageView) holder.mainLayout.findViewById(R.id.circleImg)).setImageURI(call.getPhoto());
                else
                    ((CircularImageView) holder.mainLayout.findViewById(R.id.circleImg)).setImageResource(R.drawable.photo);
                holder.alpha.start();
            } else {
                // Loading grey circle
                ((CircularImageView) holder.mainLayout.findViewById(R.id.circleImg)).setImageResource(R.drawable.bg_circle_grey);
                holder.alphaReverse.start();
            }

            // Running circle animation; the holder may have been bound to another call before, so
            // only this call's listener is kept.
            holder.anim.removeAllListeners();
            holder.anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    updatePhotoImg((CircularImageView) holder.mainLayout.findViewById(R.id.circleImg), call);
                }
            });

            holder.anim.start();
        } else {
            // The static branch sets the final image and check-mark opacity without animating.
            updatePhotoImg((CircularImageView) holder.mainLayout.findViewById(R.id.circleImg), call);
            // Disabling animation
            holder.mainLayout.findViewById(R.id.ic_check).setAlpha(call.isSelected ? 1f : 0f);
        }

        // A circle tap and a row long-press both toggle selection the same way; rebinding this row
        // then runs the animated branch.
        holder.mainLayout.findViewById(R.id.circleHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                call.isSelected = !call.isSelected;
                call.setShowCheckAnimation(true);

                mHandler.obtainMessage(CHECKED_CHANGED).sendToTarget();
                notifyItemChanged(holder.getAdapterPosition());
            }
        });

        holder.mainLayout.findViewById(R.id.main_layout).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (v == null)
                    return false;

                call.isSelected = !call.isSelected;
                call.setShowCheckAnimation(true);

                mHandler.obtainMessage(CHECKED_CHANGED).sendToTarget();
                notifyItemChanged(holder.getAdapterPosition());
                return true;
            }
        });

        // A plain row tap asks the owner to play this call.
        holder.mainLayout.findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.obtainMessage(PLAY, call).sendToTarget();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

     /**
      * Selected calls show the grey circle under the check mark; other calls show the contact
      * photo, or the placeholder when there is no photo.
      */
     private void updatePhotoImg(CircularImageView circularImageView, Call call) {

         if(call.isSelected){
             circularImageView.setImageResource(R.drawable.bg_circle_grey);
         }else{
             if(call.getPhoto()!=null)
                 circularImageView.setImageURI(call.getPhoto());
             else
                circularImageView.setImageResource(R.drawable.photo);
         }
    }

}
