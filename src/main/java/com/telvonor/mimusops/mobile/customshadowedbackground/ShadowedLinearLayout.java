/*
 * Draws a filled rectangle with a drop shadow, and an optional stroked border, behind the children
 * of a LinearLayout. In init the color, shadow offsets, shadow radius, corner radii and stroke
 * width come from styled XML attributes. The one-argument constructor uses fixed values instead
 * and never creates the border paint. The software layer lets the paint's shadow layer render on
 * the drawn rectangle. dispatchDraw paints the background first and then calls super, so the
 * children sit on top of it.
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
import android.widget.LinearLayout;

import com.telvonor.mimusops.mobile.R;

/**
 * LinearLayout drawing a shadowed, optionally bordered background.
 */
public class ShadowedLinearLayout extends LinearLayout
{
    /**
     * Created only in init. With the one-argument constructor it stays null, but stroke_size then
     * stays 0, so dispatchDraw never uses it.
     */
    private Paint paintBorder;
    private Paint paint;
    float shadow_x;
    float shadow_y;
    float shadow_radius;
    float rx;
    float ry;
    float stroke_size;

    public ShadowedLinearLayout(Context context)
    {
        super(context);
        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);

        shadow_x = 0      ;
        shadow_y = 4      ;
        shadow_radius = 4 ;

        rx = 0f;
        ry = 0f;

        this.paint.setShadowLayer(shadow_radius, shadow_x, shadow_y, Color.DKGRAY);
        // Software layer so the shadow layer set on paint is drawn.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    public ShadowedLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public ShadowedLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context,attrs,defStyle);
        init(context,attrs);
    }


    private void init(Context ctx , AttributeSet attrs)
    {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paintBorder = new Paint();
        this.paintBorder.setAntiAlias(true);
        this.paintBorder.setStyle(Paint.Style.STROKE);

        TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.ShadowedLinearLayout);
        // -1 marks an attribute that is not set.
        int color = attributes.getResourceId(R.styleable.ShadowedLinearLayout_background_color,-1);

        // When the attribute is set, its resource id is read again and turned into a color. When
        // it is not set, the fill is white.
        if(color != -1)
            this.paint.setColor(ctx.getResources().getColor(attributes.getResourceId(R.styleable.ShadowedLinearLayout_background_color,-1)));
        else
            this.paint.setColor(Color.WHITE);

        shadow_x = attributes.getDimension(R.styleable.ShadowedLinearLayout_shadow_x,0);
        // Fallbacks of 0, 4 and 4 match the values used by the one-argument constructor.
        shadow_y = attributes.getDimension(R.styleable.ShadowedLinearLayout_shadow_y,4);
        shadow_radius = attributes.getDimension(R.styleable.ShadowedLinearLayout_shadow_radius,4);
        rx = attributes.getDimension(R.styleable.ShadowedLinearLayout_rx,0);
        ry = attributes.getDimension(R.styleable.ShadowedLinearLayout_ry,0);

        stroke_size = attributes.getDimension(R.styleable.ShadowedLinearLayout_stroke_size,0);
        // With the fallback of 0, dispatchDraw draws no border.
        this.paintBorder.setStrokeWidth(stroke_size);

        int shadowcolor = attributes.getResourceId(R.styleable.ShadowedLinearLayout_shadow_color,-1);

        if(shadowcolor != -1)
            this.paint.setShadowLayer(shadow_radius, shadow_x,shadow_y, ctx.getResources().getColor(attributes.getResourceId(R.styleable.ShadowedLinearLayout_shadow_color,-1)));
        else
            this.paint.setShadowLayer(shadow_radius, shadow_x, shadow_y, Color.DKGRAY);

        int color_border = attributes.getResourceId(R.styleable.ShadowedLinearLayout_border_color,-1);
        if(color_border != -1)
            this.paintBorder.setColor(ctx.getResources().getColor(attributes.getResourceId(R.styleable.ShadowedLinearLayout_border_color,-1)));
        else
            this.paintBorder.setColor(Color.MAGENTA);

        setLayerType(View.LAYER_TYPE_SOFTWARE, this.paint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The right and bottom edges are pulled in by offset times radius. Example: shadow_x 0,
        // shadow_y 4, radius 4 on a 200x100 canvas give RectF(1,1,200,84), which leaves 16 pixels
        // below for the shadow.
        canvas.drawRect(new RectF(1, 1, canvas.getWidth()-shadow_x*shadow_radius,   canvas.getHeight()-shadow_y*shadow_radius), paint);

        // The border is stroked over the same rectangle as the fill, after it.
        if(stroke_size>0)
        {
            canvas.drawRect(new RectF(1, 1, canvas.getWidth()-shadow_x*shadow_radius,   canvas.getHeight()-shadow_y*shadow_radius), paintBorder);
        }

        // Called last so the children are drawn over the background.
        super.dispatchDraw(canvas);
    }
}
