/*
 * Lists homework messages from a circle, each with the sender's nickname, head image, send time,
 * description text and thumbnails. Each row's MSG_CONTENT is the path of a JSON file, and
 * onBindViewHolder reads that file and adds one ImageView per Base64 image in it. Sender details
 * come from the member array passed to setMembers, so it should be set before rows are bound.
 * Tapping a thumbnail opens it full screen in an ImagePagerFragment when the context is a
 * HomeWorkDetailActivity.
 */
package com.pelbevio.circle;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWorkDetailAdapter extends RecyclerView.Adapter<HomeWorkDetailAdapter.HomeWorkViewHolder> {

    class HomeWorkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView contentText;
        LinearLayout imagesLayout;
        ImageView headImage;
        TextView nickNameText;
        TextView sendTimeText;

        public HomeWorkViewHolder(View itemView) {
            super(itemView);
            // addImage only appends thumbnails and never removes old ones. Keeping holders out of
            // the recycled pool stops a holder filled for one message from being handed to
            // another.
            setIsRecyclable(false);
            imagesLayout = (LinearLayout) itemView.findViewById(R.id.id_layout_images);
            contentText = (TextView) itemView.findViewById(R.id.homework_content);
            headImage = (ImageView) itemView.findViewById(R.id.id_image_head);
            nickNameText = (TextView) itemView.findViewById(R.id.id_text_nickname);
            sendTimeText = (TextView) itemView.findViewById(R.id.sendTime);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private Context context;
    /**
     * imagePadding is the horizontal padding on each side of a thumbnail. imageWidth is the square
     * size each thumbnail is scaled to, and it is also passed as the size to the full-screen
     * pager.
     */
    private int imagePadding;
    private int imageWidth;
    private List<ContentValues> messages;
    private JSONArray members;

    public HomeWorkDetailAdapter(Context context, int imagePadding, int imageWidth) {
        this.context = context;
        this.imagePadding = imagePadding;
        this.imageWidth = imageWidth;
    }

    public ContentValues getMessage(int position) {
        return messages.get(position);
    }

    public void setMessages(List messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public HomeWorkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.homework_detail_item, parent, false);
        HomeWorkViewHolder holder = null;
        // A newly inflated view normally has no tag, so this builds a new holder and stores it as
        // the tag.
        if (itemView.getTag() != null) {
            holder = (HomeWorkViewHolder) itemView.getTag();
        } else {
            holder = new HomeWorkViewHolder(itemView);
            itemView.setTag(holder);
        }
        return holder;
    }

    /**
     * Decodes the Base64 text into bytes for Glide, scaled and cropped to a square of imageWidth.
     * The click handler passes the same text, prefixed with "Base64", as the only entry of the
     * path list. It also passes the thumbnail's on-screen position and size, so the pager can
     * start from there.
     */
    private ImageView addImage(LinearLayout layout, String imageBase64String) {
        ImageView imageView = new ImageView(context);
        imageView.setPadding(imagePadding, 0, imagePadding, 0);
        Glide.with(context).load(Base64.decode(imageBase64String, Base64.NO_WRAP))
                .crossFade().centerCrop().override(imageWidth, imageWidth).into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof HomeWorkDetailActivity) {
                    String path = "Base64" + imageBase64String;
                    List<String> paths = new ArrayList<>();
                    paths.add(path);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    ImagePagerFragment imagePagerFragment = ImagePagerFragment.newInstance(paths, 0, location, imageWidth, imageWidth);
                    ((HomeWorkDetailActivity) context).showFragment(imagePagerFragment);
                }
            }
        });

        // Inserts before the layout's last child so that child stays at the end; in an empty
        // layout the index is -1, which appends.
        layout.addView(imageView, layout.getChildCount() - 1);
        return imageView;
    }

    @Override
    public void onBindViewHolder(HomeWorkViewHolder holder, int position) {
        ContentValues message = getMessage(position);
        if (message != null) {
            int userId = message.getAsInteger("MSG_FROM");
            // The name and head image are looked up in members by MSG_FROM. An empty name or time
            // leaves that view as it was.
            String nickName = ChatDbHelper.getMemberNickName(members, userId);
            if (!TextUtils.isEmpty(nickName)) {
                holder.nickNameText.setText(nickName);
            }
            String currentMessageSendDateStr = message.getAsString("MSG_TIME");
            String sendTime = FriendlyDateUtils.formatChineseDateTime(currentMessageSendDateStr);
            if (!TextUtils.isEmpty(sendTime)) {
                holder.sendTimeText.setText(sendTime);
            }

            Glide.with(context).load(ChatDbHelper.getMemberHeadImg(members, userId)).crossFade().error(R.drawable.fade_user_headimg).into(holder.headImage);

            // MSG_CONTENT holds the path of a JSON file with the homework description and images
            String path = message.getAsString("MSG_CONTENT");
            File file = new File(path);
            if (file.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    // The buffer is sized from available() and filled by one channel read, then
                    // decoded with the platform default charset.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(fis.available());
                    FileChannel channel = fis.getChannel();
                    channel.read(byteBuffer);
                    byte[] data = byteBuffer.array();
                    JSONObject homeworkJson = new JSONObject(new String(data));
                    // The JSON keys come from string resources, so the file's keys must match
                    // those resources.
                    String descKey = context.getResources().getString(R.string.homeWorkKey_desc);
                    String imagesKey = context.getResources().getString(R.string.homeWorkKey_images);
                    if (homeworkJson.has(descKey)) {
                        holder.contentText.setText(homeworkJson.optString(descKey));
                    }
                    if (homeworkJson.has(imagesKey)) {
                        JSONArray images = homeworkJson.optJSONArray(imagesKey);
                        if (images != null && images.length() > 0) {
                            int length = images.length();
                            for (int i = 0; i < length; i++) {
                                // Each image entry must be an object, and its base64 field becomes
                                // one thumbnail.
                                JSONObject jsonObject = (JSONObject) images.get(i);
                                String base64Str = jsonObject.optString("base64");
                                addImage(holder.imagesLayout, base64Str);

                            }
                        }
                    }

                    channel.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public void setMembers(JSONArray circleMemeber) {
        this.members = circleMemeber;
    }

    /**
     * Adds to the list passed to setMessages, which must therefore be mutable.
     */
    public void appendMessages(List chatMessages) {
        messages.addAll(chatMessages);
        notifyDataSetChanged();
    }
}
