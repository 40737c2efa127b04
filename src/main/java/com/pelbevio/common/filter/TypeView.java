package com.pelbevio.common.filter;

import android.content.Context;
import android.widget.RelativeLayout;

import com.pelbevio.common.widget.ViewBaseAction;

/**
 * Filter panel standing for the type (search) toggle. Its type is set by the host
 * (ViewBaseAction.NO_MENU or HAS_MENU).
 */
public class TypeView extends RelativeLayout implements ViewBaseAction {

    private int type;

    public TypeView(Context context) {
        super(context);
    }

    public void setType(int type) {
        this.type = type;
    }

    public interface SelectListener {
    }

    private SelectListener selectListener;

    public void setOnSelectListener(SelectListener onSelectListener) {
        selectListener = onSelectListener;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public float getMatrixScale() {
        return 0;
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }
}
