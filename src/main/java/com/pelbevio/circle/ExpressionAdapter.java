/*
 * Shows a grid of expression images, one per JSON object in the given array, each drawn from the
 * drawable resource id stored under "id". Tapping an image sends its view and current adapter
 * position to the ItemClickListener, which can look the entry up in the same array.
 */
package com.pelbevio.circle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressionAdapter extends RecyclerView.Adapter<ExpressionAdapter.ExpressionViewHolder> {
    private Context context;
    private JSONArray expressions;
    private LayoutInflater inflater;

    class ExpressionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView expressionView;

        public ExpressionViewHolder(View itemView) {
            super(itemView);
            expressionView = (ImageView) itemView.findViewById(R.id.expression);
            expressionView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }

    private ItemClickListener itemClickListener;

    public ExpressionAdapter(Context context, JSONArray expressions, ItemClickListener itemClickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.expressions = expressions;
        this.itemClickListener = itemClickListener;
    }


    @Override
    public ExpressionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.im_expression_item, viewGroup, false);
        ExpressionViewHolder viewHolder = new ExpressionViewHolder(view);
        // The tag lets code that holds only the item view get back to its holder.
        view.setTag(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ExpressionViewHolder holder, int position) {
        JSONObject item = expressions.optJSONObject(position);
        // The id is already a drawable resource id, so the image is set directly without any
        // loading.
        int id = item.optInt("id");
        holder.expressionView.setImageResource(id);
    }

    @Override
    public int getItemCount() {
        return expressions.length();
    }
}
