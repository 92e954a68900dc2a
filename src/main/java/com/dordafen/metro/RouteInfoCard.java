/*
 * Builds, entirely in code, a rounded card with a small downward triangle under it. A row of From
 * and To buttons, plus an extra button hidden by default, sits above a header holding an image, a
 * title, subtitle and distance text, and an optional icon. The constructor creates the whole view
 * tree once, and the setters then change its text, image, background and button visibility, hiding
 * any text line that is empty. animateIn pops the card in from the triangle's tip.
 */
package com.dordafen.metro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

public class RouteInfoCard extends RelativeLayout {
   public LatLong position;
   public Location location;
   public LinearLayout root;
   public LinearLayout header;
   public LinearLayout imageContainer;
   public LinearLayout textContainer;
   public LinearLayout buttonContainer;
   private final ImageView icon;
   public TextView kmView;
   public View triangle;

   public int index = -1;
   public Button fromButton;
   public Button toButton;
   public Button extraButton;
   public LinearLayout content;
   GradientDrawable background;
   public JSONObject data;
   /**
    * ARGB value shared by the header and the triangle. Each header background reads it once at
    * construction, while TriangleView reads it on every draw, so a change reaches existing
    * triangles at once but only headers built afterwards.
    */
   static int accentColor = 0xeaffffff;
   static int titleColor = Color.BLACK;
   static int subtitleColor = 0xff777777;
   private final TextView titleView;
   private final TextView subtitleView;
   private final ShapeableImageView image;
   public float bearing;
   public float distance;
   FrameLayout.LayoutParams layoutParams;

   public RouteInfoCard(Context context) {
      super(context);
      
      LayoutParams lp;

      root = new LinearLayout(context);
      root.setGravity(Gravity.CENTER_HORIZONTAL);
      root.setOrientation(LinearLayout.VERTICAL);
      lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      this.addView(root, lp);

      content = new LinearLayout(context);
      content.setGravity(Gravity.CENTER);
      content.setOrientation(LinearLayout.VERTICAL);
      lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.CENTER_IN_PARENT);
      root.addView(content, lp);

      header = new LinearLayout(context);
      header.setOrientation(LinearLayout.VERTICAL);
      background = new GradientDrawable();
      background.setColor(accentColor);
      background.setCornerRadius(dpToPx(context, 11));
      header.setBackground(background);
      // The fixed id lets other code find the header view by R.id.stationView.
      header.setId(R.id.stationView);
      header.setGravity(Gravity.CENTER);
      // The 45dp minimum height holds even when the subtitle and distance lines are hidden.
      header.setMinimumHeight(dpToPx(context, 45));
      LayoutParams headerlayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

      // Added to root after content, so it sits below the card as its pointer.
      triangle = new TriangleView(context);
      LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
      root.addView(triangle, lp2);

      imageContainer = new LinearLayout(context);
      imageContainer.setGravity(Gravity.CENTER);
      imageContainer.setOrientation(LinearLayout.HORIZONTAL);
      RelativeLayout.LayoutParams imageContainerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      imageContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      image = new ShapeableImageView(context);
      // Matches the header's 11dp corner radius, so the image's rounded top follows the header's
      // rounded top.
      float cornerSize = dpToPx(context, 11);
      image.setShapeAppearanceModel(image.getShapeAppearanceModel().toBuilder()
              .setTopLeftCorner(CornerFamily.ROUNDED, cornerSize)
              .setTopRightCorner(CornerFamily.ROUNDED, cornerSize)
              .build());
      // FIT_START scales the image to fit and aligns it to the top-left, leaving any spare space
      // at the bottom or right.
      image.setScaleType(ImageView.ScaleType.FIT_START);
      RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
      imageParams.rightMargin=dpToPx(context, 5);
      imageContainer.addView(image, imageParams);

      header.addView(imageContainer, imageContainerParams);

      textContainer = new LinearLayout(context);
      textContainer.setGravity(Gravity.CENTER);
      int dd = dpToPx(context, 4);
      int dd2 = dpToPx(context, 10);
      // Pads the three text lines by 10dp on each side and 4dp above and below.
      textContainer.setPadding(dd2, dd, dd2, dd);
      textContainer.setOrientation(LinearLayout.VERTICAL);
      LayoutParams textContainerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      textContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      imageContainer.addView(textContainer, textContainerParams);

      icon = new ImageView(context);
      icon.setImageResource(R.drawable.ic_metro_vector);
      // Hidden until setIconVisible(true); when shown it sits after the text in the horizontal
      // row.
      icon.setVisibility(GONE);
      imageContainer.addView(icon);

      // All three text lines are capped at 230dp wide so long text wraps, and the title also keeps
      // at least 160dp.
      int dp230 = dpToPx(context, 230);
      titleView = new TextView(context);
      titleView.setTextColor(titleColor);
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
      titleView.setMaxWidth(dp230);
      titleView.setMinimumWidth(dpToPx(context, 160));
      titleView.setGravity(Gravity.CENTER);
      LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      textContainer.addView(titleView, titleLayoutParams);

      subtitleView = new TextView(context);
      subtitleView.setTextColor(subtitleColor);
      subtitleView.setTypeface(Typeface.SANS_SERIF);
      subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
      subtitleView.setMaxWidth(dp230);
      subtitleView.setGravity(Gravity.CENTER);
      subtitleView.setTextColor(getResources().getColor(android.R.color.darker_gray));
      LinearLayout.LayoutParams subtitleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      textContainer.addView(subtitleView, subtitleLayoutParams);

      kmView = new TextView(context);
      kmView.setTextColor(subtitleColor);
      kmView.setTypeface(Typeface.SANS_SERIF);
      kmView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
      kmView.setMaxWidth(dp230);
      kmView.setGravity(Gravity.CENTER);
      kmView.setTextColor(getResources().getColor(android.R.color.darker_gray));
      LinearLayout.LayoutParams kmsubtitleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      textContainer.addView(kmView, kmsubtitleLayoutParams);

      buttonContainer = new LinearLayout(context);
      buttonContainer.setOrientation(LinearLayout.VERTICAL);
      lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.CENTER_IN_PARENT);
      // buttonContainer is added before header, so the buttons sit above the header inside
      // content.
      content.addView(buttonContainer, lp);
      content.addView(header, headerlayout);


      LinearLayout bot = new LinearLayout(context);
      bot.setOrientation(LinearLayout.HORIZONTAL);
      LayoutParams botlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      botlp.addRule(RelativeLayout.CENTER_IN_PARENT);
      buttonContainer.addView(bot, botlp);

      fromButton = new Button(context);
      fromButton.setText("From");
      // A null transformation method removes the theme's all-caps transform, so the labels show as
      // written.
      fromButton.setTransformationMethod(null);
      fromButton.setTypeface(null, Typeface.NORMAL);
      fromButton.setPadding(0, 0, 0, 0);
      fromButton.setBackgroundResource(R.drawable.btn_tooltip_work);
      fromButton.setTextColor(Color.parseColor("#FFFFFF"));
      LinearLayout.LayoutParams fromButtonSize = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, 36));
      // This 1dp right margin and the 1dp left margin on toButton leave a 2dp gap between the two
      // buttons.
      fromButtonSize.setMargins(0, 0, dpToPx(context, 1), dpToPx(context, 2));
      bot.addView(fromButton, fromButtonSize);

      toButton = new Button(context);
      toButton.setText("To");
      toButton.setTransformationMethod(null);
      toButton.setTypeface(null, Typeface.NORMAL);
      toButton.setPadding(0, 0, 0, 0);
      toButton.setBackgroundResource(R.drawable.btn_tooltip_work);
      toButton.setTextColor(Color.parseColor("#FFFFFF"));
      LinearLayout.LayoutParams toButtonSize = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, 36));
      toButtonSize.setMargins(dpToPx(context, 1), 0, 0, dpToPx(context, 2));
      bot.addView(toButton, toButtonSize);

      extraButton = new Button(context);
      extraButton.setText("");
      extraButton.setTransformationMethod(null);
      extraButton.setTypeface(null, Typeface.NORMAL);
      extraButton.setPadding(0, 0, 0, 0);
      // Starts hidden with no text, and takes its own row under From and To.
      extraButton.setVisibility(GONE);
      extraButton.setBackgroundResource(R.drawable.btn_tooltip_work);
      extraButton.setTextColor(Color.parseColor("#FFFFFF"));
      LinearLayout.LayoutParams extraButtonSize = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(context, 36));
      extraButtonSize.setMargins(0, 0, 0, dpToPx(context, 3));

      buttonContainer.addView(extraButton, extraButtonSize);
   }

   /**
    * A fixed-size view that fills a downward triangle in the accent color.
    */
   @SuppressLint("ViewConstructor")
   private static class TriangleView extends View {
      private final Paint paint = new Paint();
      private final Path path = new Path();

      public TriangleView(Context context) {
         super(context);

         // The path runs from the origin to (20dp, 0), then to (10dp, 10dp), and closes, giving a
         // triangle 20dp wide and 10dp tall with its point at the bottom centre. At density 2.0
         // the pixel points are (0,0), (40,0) and (20,20).
         path.lineTo(dpToPx(context, 20), 0);
         path.lineTo(dpToPx(context, 10), dpToPx(context, 10));
         path.close();
      }

      @Override
      public void onDraw(Canvas canvas) {
         paint.setStyle(Paint.Style.FILL);
         paint.setColor(RouteInfoCard.accentColor);
         paint.setAntiAlias(true);
         canvas.drawPath(path, paint);
         super.onDraw(canvas);
      }

      @Override
      protected void onMeasure(int widthMeasureSpec,
                               int heightMeasureSpec) {
         // The measured size is always 20 by 10dp whatever the parent's specs, so the view exactly
         // holds the path.
         setMeasuredDimension(dpToPx(getContext(), 20), dpToPx(getContext(),10));
      }
   }

   /**
    * applyDimension multiplies by the display density and the cast truncates the result. For
    * example, 45dp at density 1.5 is 67.5, which becomes 67px.
    */
   private static int dpToPx(Context context, int dp) {
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
   }

   public void hideButtons() {
      // Hides the whole column, extra button included, while extraButton keeps its own visibility
      // for when showButtons runs.
      buttonContainer.setVisibility(GONE);
   }

   public void setIconVisible(boolean isShow) {
      icon.setVisibility(isShow ? VISIBLE : GONE);
   }

   public void showButtons() {
      buttonContainer.setVisibility(VISIBLE);
   }

   public void animateIn() {
      // Scales from 0 to full size around the point at half width and full height, the bottom
      // centre where the triangle points, so the card grows out of its tip.
      Animation scaleAnimation = new ScaleAnimation(
              0.0f, 1.0f,
              0.0f, 1.0f,
              Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 1.0f);
      // A tension of 1.2 makes the scale pass slightly beyond full size before settling.
      scaleAnimation.setInterpolator(new OvershootInterpolator(1.2f));;
      scaleAnimation.setDuration(250);

      AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
      alpha.setDuration(200);

      // false lets each animation keep its own interpolator and duration, so the fade ends at
      // 200ms while the scale runs for 250ms.
      AnimationSet animationSet = new AnimationSet(false);
      animationSet.addAnimation(scaleAnimation);
      animationSet.addAnimation(alpha);

      this.startAnimation(animationSet);
      // The view is made visible right after the animation starts, so its first drawn frame is
      // already part of the animation.
      this.setVisibility(VISIBLE);
   }

   public void setBg(int color) {
      // Only the header changes; the triangle keeps accentColor.
      background.setColor(color);
   }

   public void setImg(String imageUrl) {
      // An empty name leaves the current image as it is. Otherwise Picasso loads the file from a
      // fixed base URL into image asynchronously.
      if (imageUrl.length() > 0) {
         Picasso.get().load("https://cdn.example/uploads/metro/" + imageUrl).into(image);
      }
   }

   public void setKm(CharSequence text) {
      kmView.setText(text);
      // Empty text hides the line, so textContainer does not keep a blank row.
      kmView.setVisibility(kmView.getText() != null && kmView.getText().length() > 0 ? VISIBLE : GONE);
   }

   public void setSubtitle(CharSequence text) {
      subtitleView.setText(text);
      subtitleView.setVisibility(subtitleView.getText() != null && subtitleView.getText().length() > 0 ? VISIBLE : GONE);
   }

   public void setTitle(CharSequence text) {
      // Clearing the bitmap drops the previous picture, so setImg must come after setTitle or an
      // image already shown is wiped. The two visibility checks repeat those of setSubtitle and
      // setKm for texts already set.
      image.setImageBitmap(null);
      titleView.setText(text);
      subtitleView.setVisibility(subtitleView.getText() != null && subtitleView.getText().length() > 0 ? VISIBLE : GONE);
      kmView.setVisibility(kmView.getText() != null && kmView.getText().length() > 0 ? VISIBLE : GONE);
   }
}
