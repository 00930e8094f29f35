/* Stand-in for StepView, which is not served here: draws the step names in a row and marks the steps up to the current one. */
package com.shuhart.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StepView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> steps = new ArrayList<>();
    private int currentStep;

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setSteps(List<String> steps) {
        this.steps.clear();
        this.steps.addAll(steps);
        invalidate();
    }

    public void go(int step, boolean animate) {
        // The animate flag is ignored and the step changes at once, unlike StepView, which
        // animates the move when the flag is true.
        currentStep = step;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / (float) Math.max(1, steps.size());
        float radius = getHeight() / 4f;
        for (int i = 0; i < steps.size(); i++) {
            float x = width * (i + 0.5f);
            paint.setColor(i <= currentStep ? Color.rgb(0x6A, 0x1B, 0x9A) : Color.LTGRAY);
            canvas.drawCircle(x, radius, radius, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(steps.get(i), x, getHeight() - paint.descent(), paint);
        }
    }
}
