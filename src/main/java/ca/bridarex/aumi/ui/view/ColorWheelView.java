package ca.bridarex.aumi.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ca.bridarex.aumi.sdk.aumi.Color;

/**
 * A colour wheel at full value: hue goes clockwise from red at 3 o'clock, saturation grows from
 * white at the centre to the edge. The marker shows the selected hue and saturation; a touch
 * picks the colour under the finger, clamped to the wheel's edge.
 */
public class ColorWheelView extends View {

    //** Delegate

    public interface ColorWheelViewDelegate {
        void onColorChange(ColorWheelView view, Color color);
    }

    //** Members

    private ColorWheelViewDelegate _delegate;
    /** Hue, saturation and value of the selected colour; the wheel only shows hue and saturation. */
    private float[] _hsv = new float[] { 0, 0, 1 };
    private float _markerRadius;

    private Paint _huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint _saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint _markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //** Constructor

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _markerRadius = 10 * context.getResources().getDisplayMetrics().density;
        _markerPaint.setStyle(Paint.Style.STROKE);
        _markerPaint.setStrokeWidth(_markerRadius / 3);
        _markerPaint.setColor(android.graphics.Color.BLACK);
    }

    //** Accessors

    public void setDelegate(ColorWheelViewDelegate delegate) { _delegate = delegate; }

    public void setColor(int red, int green, int blue) {
        android.graphics.Color.colorToHSV(android.graphics.Color.rgb(red, green, blue), _hsv);
        invalidate();
    }

    //** View

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int[] hues = new int[] { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };
        _huePaint.setShader(new SweepGradient(width / 2f, height / 2f, hues, null));
        _saturationPaint.setShader(new RadialGradient(width / 2f, height / 2f, Math.max(_radius(), 1),
                0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawCircle(centerX, centerY, _radius(), _huePaint);
        canvas.drawCircle(centerX, centerY, _radius(), _saturationPaint);

        double angle = Math.toRadians(_hsv[0]);
        float distance = _hsv[1] * _radius();
        canvas.drawCircle(centerX + (float) (Math.cos(angle) * distance),
                centerY + (float) (Math.sin(angle) * distance), _markerRadius, _markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - getWidth() / 2f;
            float dy = event.getY() - getHeight() / 2f;

            // Screen y grows downwards, so the angle grows clockwise, as the hues are drawn.
            float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (hue < 0)
                hue += 360;

            _hsv[0] = hue;
            _hsv[1] = Math.min((float) Math.hypot(dx, dy) / Math.max(_radius(), 1), 1);
            _hsv[2] = 1;
            invalidate();

            if (_delegate != null) {
                int color = android.graphics.Color.HSVToColor(_hsv);
                _delegate.onColorChange(this, new Color(android.graphics.Color.red(color),
                        android.graphics.Color.green(color), android.graphics.Color.blue(color)));
            }
        }
        return true;
    }

    //** Private Methods

    /** The wheel fills the smaller side, less room for the marker at its edge. */
    private float _radius() {
        return Math.min(getWidth(), getHeight()) / 2f - _markerRadius;
    }
}
