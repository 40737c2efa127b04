/*
 * Holds the views of one dynamic row and connects them to a shared OnDynamicItemClickListener. The
 * avatar, expand label, delete text and comment button route clicks through onClick, while the
 * horizontal image strip and vertical comment list get their own adapters, each built with this
 * holder and the same listener. DynamicAdapter reads and writes the public fields directly while
 * binding.
 */
package com.pelbevio.index.dynamic;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ImageOnlyAdapter;
import com.pelbevio.common.util.IconFontUtil;

import java.util.List;

public class DynamicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    // 动态发出者的头像
    public ImageView headImage;

    // 动态发送者的nick name
    public TextView nickName;

    // 动态文字内容
    public TextView contentText;

    /**
     * Expand or collapse label whose text and visibility DynamicAdapter sets from the item's
     * EXPAND_KEY state.
     */
    public TextView expandText;

    // 动态图片内容
    public RecyclerView imageContainer;

    /**
     * Built with this holder, the listener and the thumbnail size; DynamicAdapter feeds it each
     * item's attachment array.
     */
    public ImageOnlyAdapter imageAdapter;

    // 动态文字发送时间，如“一天前”
    public TextView sendTimeText;

    // 删除文字
    public TextView deleteText;

    // 地址文字
    public TextView addressText;

    // 赞布局
    public LinearLayout likeLayout;

    // 赞icon
    public TextView likeIconText;

    // 赞列表昵称
    public TextView likeMemberNamesText;

    // 评论按钮
    public TextView commentActionText;

    // 评论分割线
    public View commentsDivider;

    // 评论内容
    public RecyclerView commentsContainer;

    public List<CharSequence> commentLines;

    public CommentListAdapter commentAdapter;

    public OnDynamicItemClickListener clickListener;

    /**
     * containerImageHeight is the thumbnail size DynamicAdapter computes from its container width.
     */
    public DynamicViewHolder(View itemView, int containerImageHeight, OnDynamicItemClickListener dynamicItemOnClick) {
        super(itemView);

        // Stored before the adapters are created, since both are built with this field.
        this.clickListener = dynamicItemOnClick;

        headImage = (ImageView) itemView.findViewById(R.id.headImage);
        headImage.setOnClickListener(this);

        nickName = (TextView) itemView.findViewById(R.id.nickName);
        contentText = (TextView) itemView.findViewById(R.id.content);
        expandText = (TextView) itemView.findViewById(R.id.expand);
        expandText.setOnClickListener(this);

        // 设置图片的滚动
        imageContainer = (RecyclerView) itemView.findViewById(R.id.imageContainer);
        // Fixed size tells RecyclerView the strip's size does not depend on its content;
        // DynamicAdapter sets that size through layout params.
        imageContainer.setHasFixedSize(true);
        imageContainer.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        imageAdapter = new ImageOnlyAdapter(this, clickListener, containerImageHeight);
        imageContainer.setAdapter(imageAdapter);

        sendTimeText = (TextView) itemView.findViewById(R.id.sendTime);

        deleteText = (TextView) itemView.findViewById(R.id.delete);
        deleteText.setOnClickListener(this);

        // 地址
        addressText = (TextView) itemView.findViewById(R.id.publishAddress);

        // 赞
        likeLayout = (LinearLayout) itemView.findViewById(R.id.likeLayout);
        likeIconText = (TextView) itemView.findViewById(R.id.iconLike);
        likeMemberNamesText = (TextView) itemView.findViewById(R.id.likeMemberNames);

        // 评论
        commentActionText = (TextView) itemView.findViewById(R.id.commentAction);
        commentActionText.setOnClickListener(this);

        // icon设置
        IconFontUtil.applyIconFont(itemView.getContext(), commentActionText, "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(itemView.getContext(), likeIconText, "iconfont_pelbevio.ttf");

        commentsDivider = itemView.findViewById(R.id.commentsViewTopDivider);

        commentsContainer = (RecyclerView) itemView.findViewById(R.id.commentsContainer);
        // Same fixed-size setting; the comment list height is set from outside through layout
        // params.
        commentsContainer.setHasFixedSize(true);
        commentsContainer.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        // 评论适配器
        commentAdapter = new CommentListAdapter(this, clickListener);
        commentsContainer.setAdapter(commentAdapter);

    }

    @Override
    public void onClick(View v) {
        // Passes a null object, so DynamicItemClickHandler falls back to the last non-null object
        // it received.
        clickListener.onItemClick(v, getAdapterPosition(), null);
    }
}
