/*
 * Builds, entirely in code, a vertical card for one QSO. It has a top row for target and timing, a
 * message row with status badge, message and retry text, an empty progress row, and a toggle row
 * that can also hold a caller's action button. The detail area below holds location, distance, PSK
 * context and four metric cells. The constructor creates every child once and keeps it in a final
 * field so other code can fill it in. Sizes are given in dp and converted through dp(), and most
 * text cells share one rounded, bordered background.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.Locale;

public final class QsoCardView extends LinearLayout
{
    public final MultiActionBiConsumer palette;
    public final ThemeColors theme;
    /**
     * True when the device's smallest width is at least 600 dp; setStackedText uses it to choose
     * larger text sizes.
     */
    public final boolean wideScreen;
    public final LinearLayout topRow;
    public final TextView targetText;
    public final TextView timingText;
    public final LinearLayout messageRow;
    public final TextView statusBadge;
    public final TextView messageText;
    public final TextView retryText;
    public final LinearLayout progressRow;
    public final Button detailsToggle;
    public final LinearLayout locationRow;
    public final TextView locationText;
    public final TextView distanceText;
    public final TextView pskContextText;
    public final LinearLayout metricsRow;
    public final TextView rxDbText;
    public final TextView dtText;
    public final TextView hzText;
    public final TextView lastRxText;
    /**
     * Defaults to false; applyDetailsVisibility reads it, so it must be set before that call for a
     * change to show.
     */
    public boolean detailsVisible;

    public QsoCardView( Context context, ThemeColors theme, MultiActionBiConsumer palette, Button actionButton )
    {
        super( context );
        this.palette = palette;
        this.theme = theme;
        this.wideScreen = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        setOrientation( VERTICAL );
        setLayoutParams( new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );
        int padding = dp( 5 );
        setPadding( padding, padding, padding, padding );
        // The card outline uses an 8 dp corner radius and a 1 dp border in borderStrong.
        setBackground( makeBackground( theme.surface, theme.borderStrong, dp( 8 ), 1 ) );

        this.topRow = createRow();
        this.targetText = createThemedTextView( R.id.qso_target, Gravity.START | Gravity.CENTER_VERTICAL );
        this.targetText.setTypeface( Typeface.DEFAULT_BOLD );
        this.timingText = createThemedTextView( R.id.qso_timing, Gravity.CENTER );
        this.timingText.setTypeface( Typeface.DEFAULT_BOLD );
        // Weights 2.65 and 1.35 give the target about 66% of the top row and the timing about 34%.
        addWeightedView( this.topRow, this.targetText, 2.65F, dp( 3 ) );
        addWeightedView( this.topRow, this.timingText, 1.35F, 0 );
        addView( this.topRow );

        this.messageRow = createRow();
        LinearLayout messageBlock = new LinearLayout( getContext() );
        messageBlock.setPadding( dp( 8 ), dp( 5 ), dp( 8 ), dp( 5 ) );
        messageBlock.setMinimumHeight( dp( 38 ) );
        messageBlock.setBackground( makeBackground( theme.surfaceHover, theme.border, dp( 5 ), 1 ) );
        messageBlock.setOrientation( HORIZONTAL );
        messageBlock.setGravity( Gravity.CENTER_VERTICAL );
        // Id -1 tells createTextView not to assign an id, so the badge has none.
        this.statusBadge = createTextView( -1, Gravity.CENTER );
        this.statusBadge.setTypeface( Typeface.DEFAULT_BOLD );
        this.statusBadge.setMinWidth( dp( 34 ) );
        this.statusBadge.setPadding( dp( 4 ), dp( 3 ), dp( 4 ), dp( 3 ) );
        this.messageText = createTextView( R.id.qso_message, Gravity.START | Gravity.CENTER_VERTICAL );
        this.messageText.setTypeface( Typeface.MONOSPACE, Typeface.BOLD );
        // The message may wrap over several lines and is never ellipsized, so the whole message
        // stays visible.
        this.messageText.setSingleLine( false );
        this.messageText.setEllipsize( null );
        this.messageText.setPadding( dp( 7 ), 0, dp( 3 ), 0 );
        messageBlock.addView( this.statusBadge, new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT ) );
        messageBlock.addView( this.messageText, new LayoutParams( 0, LayoutParams.MATCH_PARENT, 1f ) );
        this.retryText = createThemedTextView( R.id.qso_retry, Gravity.CENTER );
        this.retryText.setTypeface( Typeface.DEFAULT_BOLD );
        // Weights 3.25 and 1.0 give the message block about 76% of the row and the retry text
        // about 24%.
        addWeightedView( this.messageRow, messageBlock, 3.25F, dp( 3 ) );
        addWeightedView( this.messageRow, this.retryText, 1.0F, 0 );
        addView( this.messageRow );

        this.progressRow = createRow();
        // The progress row only gets an id and padding here; its contents are added elsewhere.
        this.progressRow.setId( R.id.qso_progress );
        this.progressRow.setPadding( 0, dp( 2 ), 0, dp( 2 ) );
        addView( this.progressRow );

        this.detailsToggle = new Button( context );
        new ThemedWidgetStyler( theme, getResources().getDisplayMetrics().density )
                .styleButton( this.detailsToggle, 2 );
        this.detailsToggle.setId( R.id.qso_details_toggle );
        this.detailsToggle.setAllCaps( false );
        this.detailsToggle.setMinHeight( dp( 48 ) );
        this.detailsToggle.setText( R.string.operator_show_details );
        this.detailsToggle.setOnClickListener( new ClickDispatcher2( 14, this ) );
        LinearLayout detailsControls = createRow();
        detailsControls.addView( this.detailsToggle, new LayoutParams( 0, LayoutParams.WRAP_CONTENT, 1f ) );
        if ( actionButton != null )
        {
            // A view that already has a parent cannot be added to another ViewGroup (Android
            // throws IllegalStateException), so the action button is detached first.
            if ( actionButton.getParent() instanceof ViewGroup )
                ( ( ViewGroup ) actionButton.getParent() ).removeView( actionButton );
            LayoutParams actionParams = new LayoutParams( 0, LayoutParams.WRAP_CONTENT, 1f );
            actionParams.setMarginStart( dp( 4 ) );
            detailsControls.addView( actionButton, actionParams );
        }
        addView( detailsControls );

        this.locationRow = createRow();
        this.locationText = createThemedTextView( R.id.qso_location, Gravity.START | Gravity.CENTER_VERTICAL );
        this.locationText.setTypeface( Typeface.DEFAULT_BOLD );
        this.locationText.setSingleLine( false );
        this.locationText.setEllipsize( null );
        this.distanceText = createThemedTextView( R.id.qso_distance, Gravity.CENTER );
        this.distanceText.setTypeface( Typeface.DEFAULT_BOLD );
        addWeightedView( this.locationRow, this.locationText, 3.0F, dp( 3 ) );
        addWeightedView( this.locationRow, this.distanceText, 1.0F, 0 );
        addView( this.locationRow );

        this.pskContextText = createThemedTextView( R.id.qso_psk_context, Gravity.START | Gravity.CENTER_VERTICAL );
        this.pskContextText.setMaxLines( 2 );
        this.pskContextText.setEllipsize( TextUtils.TruncateAt.END );
        this.pskContextText.setTypeface( Typeface.DEFAULT_BOLD );
        this.pskContextText.setPadding( dp( 9 ), dp( 6 ), dp( 9 ), dp( 6 ) );
        LayoutParams contextParams = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        contextParams.setMargins( 0, dp( 2 ), 0, dp( 2 ) );
        addView( this.pskContextText, contextParams );

        this.metricsRow = createRow();
        // Each metric starts as its label above a dash placeholder.
        this.rxDbText = createMetricView( R.id.qso_rx_db, "RX dB" );
        this.dtText = createMetricView( R.id.qso_dt, "DT" );
        this.hzText = createMetricView( R.id.qso_hz, "Hz" );
        this.lastRxText = createMetricView( R.id.qso_last_rx, "LAST RX" );
        this.lastRxText.setGravity( Gravity.START | Gravity.CENTER_VERTICAL );
        this.lastRxText.setMaxLines( 2 );
        this.lastRxText.setEllipsize( TextUtils.TruncateAt.END );
        // Weights 0.8, 0.8, 0.9 and 1.7 add up to 4.2, so LAST RX gets about 40% of the row for
        // its two-line text.
        addWeightedView( this.metricsRow, this.rxDbText, 0.8F, dp( 2 ) );
        addWeightedView( this.metricsRow, this.dtText, 0.8F, dp( 2 ) );
        addWeightedView( this.metricsRow, this.hzText, 0.9F, dp( 2 ) );
        addWeightedView( this.metricsRow, this.lastRxText, 1.7F, 0 );
        addView( this.metricsRow );
    }

    /**
     * cornerRadius is applied as pixels while borderWidthDp is converted with dp(); a width of 0
     * or less leaves the shape without a stroke.
     */
    public final GradientDrawable makeBackground( int fillColor, int borderColor, float cornerRadius, int borderWidthDp )
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor( fillColor );
        drawable.setCornerRadius( cornerRadius );
        if ( borderWidthDp > 0 )
            drawable.setStroke( dp( borderWidthDp ), borderColor );
        return drawable;
    }

    /** The renderer's name for makeBackground: corner radius in pixels, border width in dp. */
    public final GradientDrawable outlined( int fillColor, int borderColor, int cornerRadiusPx, int borderWidthDp )
    {
        return makeBackground( fillColor, borderColor, cornerRadiusPx, borderWidthDp );
    }

    /** Rows keep at least this height in dp, so compact and wide layouts line up. */
    public final void setMinHeightDp( int heightDp, LinearLayout row )
    {
        row.setMinimumHeight( dp( heightDp ) );
    }

    /**
     * A width of 0 plus a weight makes LinearLayout share the row by weight. The height fills the
     * row, and endMarginPx is already in pixels, so callers pass dp(...) results.
     */
    public static void addWeightedView( LinearLayout parent, View view, float weight, int endMarginPx )
    {
        LayoutParams params = new LayoutParams( 0, LayoutParams.MATCH_PARENT, weight );
        params.setMargins( 0, 0, endMarginPx, 0 );
        parent.addView( view, params );
    }

    public final void setStackedText( TextView textView, String label, String value, boolean placeholder, int textColor )
    {
        // %n inserts the platform line separator between label and value. Sizes are in sp:
        // placeholders get 11 on wide screens and 10 otherwise, real values get 13 and 12.
        textView.setText( String.format( Locale.US, "%s%n%s", label, value ) );
        int size = placeholder ? ( this.wideScreen ? 11 : 10 ) : ( this.wideScreen ? 13 : 12 );
        textView.setTextSize( size );
        textView.setTextColor( textColor );
    }

    public final int dp( int value )
    {
        // Example: 5 dp at density 2.625 is 13.125, which rounds to 13 px.
        return Math.round( getResources().getDisplayMetrics().density * value );
    }

    public final TextView createMetricView( int id, String label )
    {
        TextView textView = createThemedTextView( id, Gravity.CENTER );
        textView.setTypeface( Typeface.MONOSPACE );
        textView.setText( String.format( Locale.US, "%s%n—", label ) );
        textView.setMaxLines( 2 );
        return textView;
    }

    /**
     * Every text cell gets primaryText colour, 8 by 5 dp padding and a 38 dp minimum height, the
     * same minimum that createRow sets on rows.
     */
    public final TextView createTextView( int id, int gravity )
    {
        TextView textView = new TextView( getContext() );
        if ( id != -1 )
            textView.setId( id );
        textView.setTextColor( this.theme.primaryText );
        textView.setGravity( gravity );
        textView.setPadding( dp( 8 ), dp( 5 ), dp( 8 ), dp( 5 ) );
        textView.setMinHeight( dp( 38 ) );
        return textView;
    }

    public final LinearLayout createRow()
    {
        LinearLayout row = new LinearLayout( getContext() );
        row.setOrientation( HORIZONTAL );
        row.setGravity( Gravity.CENTER_VERTICAL );
        // Baseline alignment is off, so cells with different text sizes are centred by gravity
        // instead of shifted to line up on text baselines; each row also gets a 2 dp bottom
        // margin.
        row.setBaselineAligned( false );
        row.setMinimumHeight( dp( 38 ) );
        LayoutParams params = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        params.setMargins( 0, 0, 0, dp( 2 ) );
        row.setLayoutParams( params );
        return row;
    }

    /**
     * Does nothing if the row has no layout params yet. Otherwise the height is forced to wrap
     * content, so the new minimum rather than a fixed height decides the size, and the params are
     * set again to request a new layout.
     */
    public final void setRowMinHeight( int minHeightDp, LinearLayout row )
    {
        ViewGroup.LayoutParams params = row.getLayoutParams();
        if ( params == null )
            return;
        params.height = LayoutParams.WRAP_CONTENT;
        row.setMinimumHeight( dp( minHeightDp ) );
        row.setLayoutParams( params );
    }

    public final void applyDetailsVisibility()
    {
        // GONE rather than INVISIBLE, so hidden detail rows take no space; the toggle's label and
        // content description both switch between the hide and show strings.
        int visibility = this.detailsVisible ? VISIBLE : GONE;
        this.locationRow.setVisibility( visibility );
        this.pskContextText.setVisibility( visibility );
        this.metricsRow.setVisibility( visibility );
        int labelResource = this.detailsVisible ? R.string.operator_hide_details : R.string.operator_show_details;
        this.detailsToggle.setText( labelResource );
        this.detailsToggle.setContentDescription( getContext().getString(
                this.detailsVisible ? R.string.operator_hide_details : R.string.operator_show_details ) );
    }

    public final TextView createThemedTextView( int id, int gravity )
    {
        // Same as createTextView, plus the shared rounded surfaceHover background with a 1 dp
        // border.
        TextView textView = createTextView( id, gravity );
        textView.setBackground( makeBackground( this.theme.surfaceHover, this.theme.border, dp( 5 ), 1 ) );
        return textView;
    }
}
