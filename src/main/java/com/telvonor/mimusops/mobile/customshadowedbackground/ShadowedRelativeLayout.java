/*
 * Draws the same kind of shadowed, optionally bordered rectangle behind a RelativeLayout. It keeps
 * two fill paints of one color, and only paint carries the shadow layer. enabledShadow sets the
 * shadowed flag and invalidates the view. dispatchDraw then fills with paint or paintNoShadow
 * according to that flag, strokes the border when stroke_size is above 0, and draws the children
 * last. The rectangle starts at 0,0 rather than at 1,1.
 */
package com.telvonor.mimusops.mobile.customshadowedbackground;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.telvonor.mimusops.mobile.R;

/**
 * RelativeLayout drawing a background whose shadow can be switched on and off.
 */
public class ShadowedRelativeLayout extends RelativeLayout
{
    /**
     * Created only in init. With the one-argument constructor stroke_size stays 0, so it is never
     * drawn.
     */
    private Paint paintBorder;
    private Paint paint;
    private Paint paintNoShadow;

    float shadow_x          ;
    float shadow_y          ;
    float shadow_radius     ;
    float rx                ;
    float ry                ;
    float stroke_size       ;

    /**
     * Starts true, so the shadowed paint is used until enabledShadow(false) is called.
     */
    boolean shadowed    = true;

    public ShadowedRelativeLayout(Context context)
    {
        super(context);
        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);

        this.paintNoShadow = new Paint();
        this.paintNoShadow.setColor(Color.WHITE);

        shadow_x = 0      ;
        shadow_y = 4      ;
        shadow_radius = 4 ;

        rx = 0f;
        ry = 0f;

        this.paint.setShadowLayer(shadow_radius, shadow_x, shadow_y, Color.DKGRAY);
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    public ShadowedRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public ShadowedRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /**
     * invalidate asks for a redraw, so the switch shows without any other change to the view.
     */
    public void enabledShadow(boolean bool)
    {
        this.shadowed = bool;
        invalidate();
    }

    private void init(Context ctx , AttributeSet attrs)
    {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);

        this.paintNoShadow = new Paint();
        this.paintNoShadow.setAntiAlias(true);

        this.paintBorder = new Paint();
        this.paintBorder.setAntiAlias(true);
        this.paintBorder.setStyle(Paint.Style.STROKE);

        TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.ShadowedRelativeLayout);
        // -1 means the attribute is not set.
        int color = attributes.getResourceId(R.styleable.ShadowedRelativeLayout_background_color,-1);

        if(color != -1)
        {
            // Both paints get the same color, so switching the shadow changes only the shadow and
            // never the fill.
            this.paint.setColor(ctx.getResources().getColor(attributes.getResourceId(R.styleable.ShadowedRelativeLayout_background_color,-1)));
            this.paintNoShadow.setColor(ctx.getResources().getColor(attributes.getResourceId(R.styleable.ShadowedRelativeLayout_background_color,-1)));
        }
        else
        {
            this.paint.setColor(Color.WHITE);
            this.paintNoShadow.setColor(Color.WHITE);
        }

        shadow_x = attributes.getDimension(R.styleable.ShadowedRelativeLayout_shadow_x,0);
        shadow_y = attributes.getDimension(R.styleable.ShadowedRelativeLayout_shadow_y,4);
        // Fallbacks of 0, 4 and 4 match the values used by the one-argument constructor.
        shadow_radius = attributes.getDimension(R.styleable.ShadowedRelativeLayout_shadow_radius,4);
        rx = attributes.getDimension(R.styleable.ShadowedRelativeLayout_rx,0);
        ry = attributes.getDimension(R.styleable.ShadowedRelativeLayout_ry,0);

        stroke_size = attributes.getDimension(R.styleable.ShadowedRelativeLayout_stroke_size,0);
        this.paintBorder.setStrokeWidth(stroke_size);

        int shadowcolor = attributes.getResourceId(R.styleable.ShadowedRelativeLayout_shadow_color,-1);

        // Only paint gets a shadow layer. paintNoShadow never has one.
        if(shadowcolor != -1)
            this.paint.setShadowLayer(shadow_radius, shadow_x, shadow_y, ctx.getResources().getColor(attributes.getResourceId(R.styleable.ShadowedRelativeLayout_shadow_color,-1)));
        else
            this.paint.setShadowLayer(shadow_radius, shadow_x, shadow_y, Color.DKGRAY);

        int color_border = attributes.getResourceId(R.styleable.ShadowedRelativeLayout_border_color,-1);
        if(color_border != -1)
            this.paintBorder.setColor(ctx.getResources().getColor(attributes.getResourceId(R.styleable.ShadowedRelativeLayout_border_color,-1)));
        else
            this.paintBorder.setColor(Color.MAGENTA);

        setLayerType(View.LAYER_TYPE_SOFTWARE, this.paint);
        // The layer stays software after this second call. Only the paint given to the layer
        // changes, from paint to paintNoShadow.
        setLayerType(View.LAYER_TYPE_SOFTWARE, this.paintNoShadow);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Example: the default values on a 300x120 canvas give RectF(0,0,300,104) with either
        // paint, so the 16 pixels below stay empty even with the shadow switched off.
        if(this.shadowed)
        canvas.drawRect(new RectF(0, 0, canvas.getWidth()-shadow_x*shadow_radius,   canvas.getHeight()-shadow_y*shadow_radius), paint);
        else
        canvas.drawRect(new RectF(0, 0, canvas.getWidth()-shadow_x*shadow_radius,   canvas.getHeight()-shadow_y*shadow_radius), paintNoShadow);

        if(stroke_size>0)
        {
            // The border uses the same rectangle as the fill and is stroked over it.
            canvas.drawRect(new RectF(0, 0, canvas.getWidth()-shadow_x*shadow_radius,   canvas.getHeight()-shadow_y*shadow_radius), paintBorder);
        }

        // Called last so the children are drawn over the background.
        super.dispatchDraw(canvas);
    }
}
