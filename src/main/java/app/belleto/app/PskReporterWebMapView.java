/*
 * Shows received-spot markers and the own station on a tile map drawn by a self-contained HTML
 * page inside a WebView. loadMap turns the spot list and the station grid into JSON. On its first
 * call it embeds that JSON in generated HTML; after that it passes new data to
 * window.belletoUpdate in the loaded page, holding the script until the page has finished loading.
 * onPageFinished and onSizeChanged both go through requestSizedRender, which calls
 * window.belletoRender once for each new view size so the page redraws at its real dimensions.
 * Zoom and center are kept in the page's localStorage, not in Java fields.
 */
package app.belleto.app;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-app map that draws PSK Reporter spots and the own station over Esri World Street Map tiles.
 */
final class PskReporterWebMapView extends WebView {
    /**
     * Template whose {z}, {y} and {x} placeholders the page's tileUrl function fills in for each
     * 256-pixel tile.
     */
    private static final String TILE_URL = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer/tile/{z}/{y}/{x}";
    /**
     * The page inserts this through innerHTML, so the HTML entity is shown as a symbol rather than
     * as literal text.
     */
    private static final String TILE_ATTRIBUTION = "Tiles &copy; Esri";
    /**
     * The page uses this as the upper zoom bound for the buttons, for pinch zoom and when clamping
     * saved state, and 1 as the lower bound.
     */
    private static final int MAX_ZOOM = 13;

    /**
     * Set once, by the first loadMap call; every later call only sends an update.
     */
    private boolean pageLoadStarted;
    /**
     * Stays false until onPageFinished, so updates and sized renders wait for window.belletoUpdate
     * and window.belletoRender to exist.
     */
    private boolean pageLoaded;
    /**
     * Holds only the newest update made while the page loads, because each loadMap call overwrites
     * it.
     */
    private String pendingUpdateScript;
    /**
     * True while a render callback is posted, so repeated size events queue at most one.
     */
    private boolean sizedRenderPosted;
    /**
     * Starts at -1 so the first real size never matches and always triggers a render.
     */
    private int lastSizedRenderWidth = -1;
    private int lastSizedRenderHeight = -1;
    /**
     * Counts sized renders that ran, readable through sizedRenderCountForTest.
     */
    private int sizedRenderCount;

    PskReporterWebMapView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        // JavaScript draws the whole map, and DOM storage backs the localStorage zoom and center.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access are off and mixed content is refused, because the page only
        // fetches https tiles.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // Pinch zoom is handled by the page's pointer handlers and its own +/- buttons, so the
        // built-in controls stay hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, so the WebView stays on the generated
                // map page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                String pending = pendingUpdateScript;
                pendingUpdateScript = null;
                // Runs the update that loadMap queued while the page was still loading.
                if (pending != null && !pending.isEmpty()) evaluateJavascript(pending, null);
                // A size change that happened before loading finished returned early, so the first
                // render at the real size happens here.
                requestSizedRender();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The page's render reads clientWidth and clientHeight, so it must run again after each
        // resize.
        requestSizedRender();
    }

    /** Loads the map page on the first call; later calls update the spots in the loaded page. */
    void loadMap(List<PskReporterSpot> spots, String ownGrid, boolean isDark) {
        // Both the initial HTML and later updates use the same JSON built here.
        JSONArray spotJson = spotJson(spots);
        JSONObject stationJson = stationJson(ownGrid);
        if (pageLoadStarted) {
            // JSON array and object text is a valid JavaScript literal, so it can be passed
            // straight in as arguments.
            pendingUpdateScript = "window.belletoUpdate(" + spotJson + "," + stationJson + ");";
            if (pageLoaded) {
                String pending = pendingUpdateScript;
                pendingUpdateScript = null;
                evaluateJavascript(pending, null);
            }
            return;
        }
        // Set before loading starts, so a second call during loading becomes a queued update
        // instead of a second page load.
        pageLoadStarted = true;
        String html = html(spotJson, stationJson, isDark);
        // The https base URL gives the page a fixed origin, so its localStorage entry (zoom and
        // center under 'belletoMapState') persists between loads.
        loadDataWithBaseURL("https://belleto.local/", html, "text/html", "UTF-8", null);
    }

    private JSONArray spotJson(List<PskReporterSpot> spots) {
        JSONArray array = new JSONArray();
        // Read once, so every spot's age text uses the same reference time.
        long nowSeconds = System.currentTimeMillis() / 1000L;
        if (spots == null) return array;
        for (PskReporterSpot spot : spots) {
            // Spots without a location are left out, because the page projects each entry's lat
            // and lon.
            if (spot == null || !spot.hasLocation()) continue;
            JSONObject item = new JSONObject();
            try {
                item.put("key", spot.mapKey());
                item.put("call", spot.receiverCallsign);
                item.put("grid", spot.receiverLocator);
                item.put("lat", spot.receiverLocation.latitude);
                item.put("lon", spot.receiverLocation.longitude);
                item.put("age", spot.ageText(nowSeconds));
                item.put("freq", spot.frequencyText());
                item.put("mode", spot.mode);
                item.put("snr", spot.snrText());
                array.put(item);
            } catch (Exception ignored) {
            }
        }
        return array;
    }

    private JSONObject stationJson(String ownGrid) {
        JSONObject item = new JSONObject();
        Maidenhead.LatLon own = Maidenhead.center(ownGrid);
        // An empty object means the page sees station.lat as undefined, so it draws no station
        // marker and no lines.
        if (own == null) return item;
        try {
            item.put("grid", ownGrid == null ? "" : ownGrid);
            item.put("lat", own.latitude);
            item.put("lon", own.longitude);
        } catch (Exception ignored) {
        }
        return item;
    }

    /**
     * Builds the page with the spots and station embedded as script literals and colors picked by
     * isDark.
     */
    private String html(JSONArray spots, JSONObject station, boolean isDark) {
        // Escaped for a single-quoted JavaScript literal, since the page wraps these values in
        // single quotes.
        String tileUrl = jsString(TILE_URL);
        String attribution = jsString(TILE_ATTRIBUTION);
        // On start the center is the mean of all points, and a valid saved state overrides it.
        // project is Web Mercator: project(0,0,1) uses s=512 and gives x=256, y=256. render
        // rebuilds the whole map div each time. It covers the view with tiles from floor(tl/256)
        // to floor((tl+size)/256): with tl.x=56 and w=400 that is tx 0 to 1. Tile x wraps modulo
        // 2^z, and rows outside 0..2^z-1 are skipped. A selected popup's key lets it be re-shown
        // after a rebuild.
        return "<!doctype html><html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=5.0'>"
                + "<style>html,body,#map{height:100%;margin:0;padding:0;background:" + (isDark ? "#020712" : "#eef3f9") + ";}"
                + "#map{position:relative;overflow:hidden;touch-action:none;font-family:sans-serif;}"
                + ".tile{position:absolute;width:256px;height:256px;image-rendering:auto;}"
                + ".marker{position:absolute;width:16px;height:16px;border-radius:50%;border:2px solid #fff;background:#ff5846;box-shadow:0 0 0 1px rgba(0,0,0,.7);transform:translate(-50%,-50%);}"
                + ".station{width:20px;height:20px;background:#29d669;}"
                + ".line{position:absolute;height:1px;background:#ffcc52;opacity:.45;transform-origin:0 0;}"
                + ".popup{position:absolute;z-index:20;max-width:220px;background:" + (isDark ? "#111827" : "#ffffff") + ";color:" + (isDark ? "#eef4fa" : "#081422") + ";border:1px solid " + (isDark ? "#526173" : "#697789") + ";border-radius:6px;padding:8px;font-size:15px;line-height:1.35;box-shadow:0 6px 18px rgba(0,0,0,.35);}"
                + ".spot-title{font-weight:700;font-size:17px;}"
                + ".zoom{position:absolute;right:10px;top:10px;z-index:30;display:flex;flex-direction:column;gap:6px;}"
                + ".zoom button{width:42px;height:42px;font-size:26px;font-weight:700;}"
                + ".attrib{position:absolute;left:6px;bottom:4px;z-index:30;background:rgba(0,0,0,.55);color:#fff;font-size:11px;padding:3px 5px;border-radius:4px;}"
                + "</style></head><body><div id='map'></div><script>"
                + "let spots=" + spots + ";let station=" + station + ";"
                + "const tileTemplate='" + tileUrl + "', attribution='" + attribution + "', maxZoom=" + MAX_ZOOM + ";"
                + "const map=document.getElementById('map'); let zoom=2,center={lat:20,lon:0},popup=null,selectedPopup=null,selectedShown=false;"
                + "const pts=[]; if(station.lat!==undefined) pts.push(station); spots.forEach(s=>pts.push(s));"
                + "if(pts.length){center={lat:pts.reduce((a,p)=>a+p.lat,0)/pts.length,lon:pts.reduce((a,p)=>a+p.lon,0)/pts.length};}"
                + "const saved=loadState(); if(saved){zoom=saved.zoom;center=saved.center;}"
                + "function project(lat,lon,z){let s=256*Math.pow(2,z),r=lat*Math.PI/180;return {x:(lon+180)/360*s,y:(1-Math.log(Math.tan(r)+1/Math.cos(r))/Math.PI)/2*s};}"
                + "function unproject(x,y,z){let s=256*Math.pow(2,z),lon=x/s*360-180,n=Math.PI-2*Math.PI*y/s;return {lat:180/Math.PI*Math.atan(.5*(Math.exp(n)-Math.exp(-n))),lon:lon};}"
                + "function loadState(){try{let raw=localStorage.getItem('belletoMapState');if(!raw)return null;let s=JSON.parse(raw);if(!s||!s.center)return null;return {zoom:Math.max(1,Math.min(maxZoom,Math.round(s.zoom||2))),center:{lat:Math.max(-85,Math.min(85,Number(s.center.lat))),lon:Number(s.center.lon)}};}catch(e){return null;}}"
                + "function saveState(){try{localStorage.setItem('belletoMapState',JSON.stringify({zoom:zoom,center:center}));}catch(e){}}"
                + "function tileUrl(x,y,z){let n=Math.pow(2,z),sx=((x%n)+n)%n,subs=['a','b','c'];return tileTemplate.replace('{s}',subs[Math.abs(x+y)%3]).replace('{z}',z).replace('{x}',sx).replace('{y}',y).replace('{r}','');}"
                + "function markerHtml(p,stationMarker){let title=stationMarker?'Your station':escapeHtml(p.call);return '<div class=\"spot-title\">'+title+'</div>'+(p.grid?'<div>Grid: '+escapeHtml(p.grid)+'</div>':'')+(p.age?'<div>Age: '+escapeHtml(p.age)+'</div>':'')+(p.snr?'<div>SNR: '+escapeHtml(p.snr)+'</div>':'')+(p.freq?'<div>'+escapeHtml(p.freq)+'</div>':'')+(p.mode?'<div>Mode: '+escapeHtml(p.mode)+'</div>':'');}"
                + "function showPopup(x,y,html){if(popup)popup.remove();popup=document.createElement('div');popup.className='popup';popup.innerHTML=html;popup.onclick=e=>e.stopPropagation();popup.style.left=Math.min(map.clientWidth-240,Math.max(6,x+10))+'px';popup.style.top=Math.min(map.clientHeight-130,Math.max(6,y+10))+'px';map.appendChild(popup);}"
                + "function render(){popup=null;selectedShown=false;map.innerHTML='<div class=\"zoom\"><button id=\"zin\">+</button><button id=\"zout\">-</button></div><div class=\"attrib\">'+attribution+'</div>';let w=map.clientWidth,h=map.clientHeight,c=project(center.lat,center.lon,zoom),tl={x:c.x-w/2,y:c.y-h/2},n=Math.pow(2,zoom); "
                + "for(let tx=Math.floor(tl.x/256);tx<=Math.floor((tl.x+w)/256);tx++){for(let ty=Math.floor(tl.y/256);ty<=Math.floor((tl.y+h)/256);ty++){if(ty<0||ty>=n)continue;let img=document.createElement('img');img.className='tile';img.src=tileUrl(tx,ty,zoom);img.style.left=(tx*256-tl.x)+'px';img.style.top=(ty*256-tl.y)+'px';map.appendChild(img);}} "
                + "let sp=null;if(station.lat!==undefined){sp=project(station.lat,station.lon,zoom);addMarker(sp.x-tl.x,sp.y-tl.y,station,true);} "
                + "spots.forEach(s=>{let p=project(s.lat,s.lon,zoom),x=p.x-tl.x,y=p.y-tl.y;if(sp)addLine(sp.x-tl.x,sp.y-tl.y,x,y);addMarker(x,y,s,false);}); "
                + "if(selectedPopup&&!selectedShown&&selectedPopup.p&&selectedPopup.p.lat!==undefined){let p=project(selectedPopup.p.lat,selectedPopup.p.lon,zoom);showPopup(p.x-tl.x,p.y-tl.y,markerHtml(selectedPopup.p,selectedPopup.station));selectedShown=true;} "
                + "document.getElementById('zin').onclick=()=>{zoom=Math.min(maxZoom,zoom+1);saveState();render();};document.getElementById('zout').onclick=()=>{zoom=Math.max(1,zoom-1);saveState();render();};saveState();}"
                + "function addMarker(x,y,p,isStation){let key=isStation?'station':String(p.key||((p.call||'')+'|'+(p.grid||''))),m=document.createElement('div');m.className='marker'+(isStation?' station':'');m.style.left=x+'px';m.style.top=y+'px';m.onclick=e=>{e.stopPropagation();selectedPopup={key:key,p:p,station:isStation};showPopup(x,y,markerHtml(p,isStation));};map.appendChild(m);if(selectedPopup&&selectedPopup.key===key){selectedPopup={key:key,p:p,station:isStation};showPopup(x,y,markerHtml(p,isStation));selectedShown=true;}}"
                + "function addLine(x1,y1,x2,y2){let l=document.createElement('div'),dx=x2-x1,dy=y2-y1;l.className='line';l.style.left=x1+'px';l.style.top=y1+'px';l.style.width=Math.sqrt(dx*dx+dy*dy)+'px';l.style.transform='rotate('+Math.atan2(dy,dx)+'rad)';map.appendChild(l);}"
                + "let drag=null,pointers=new Map(),pinch=null;function dist(a,b){return Math.hypot(a.x-b.x,a.y-b.y);}function mid(a,b){return {x:(a.x+b.x)/2,y:(a.y+b.y)/2};}function pointerState(e){return {x:e.clientX,y:e.clientY};}function beginPinch(){let ps=[...pointers.values()];if(ps.length>=2){pinch={d:Math.max(1,dist(ps[0],ps[1])),z:zoom,m:mid(ps[0],ps[1])};drag=null;}}"
                + "map.onpointerdown=e=>{pointers.set(e.pointerId,pointerState(e));map.setPointerCapture(e.pointerId);if(pointers.size>=2){beginPinch();return;}drag={x:e.clientX,y:e.clientY,c:project(center.lat,center.lon,zoom)};};"
                + "map.onpointermove=e=>{if(!pointers.has(e.pointerId))return;pointers.set(e.pointerId,pointerState(e));if(pointers.size>=2&&pinch){let ps=[...pointers.values()],ratio=dist(ps[0],ps[1])/pinch.d,newZoom=Math.max(1,Math.min(maxZoom,Math.round(pinch.z+Math.log2(ratio))));if(newZoom!==zoom){let oldCenter=project(center.lat,center.lon,zoom),before=unproject(oldCenter.x+(pinch.m.x-map.clientWidth/2),oldCenter.y+(pinch.m.y-map.clientHeight/2),zoom);zoom=newZoom;let p=project(before.lat,before.lon,zoom);center=unproject(p.x-(pinch.m.x-map.clientWidth/2),p.y-(pinch.m.y-map.clientHeight/2),zoom);saveState();render();}return;}if(!drag)return;let p=unproject(drag.c.x-(e.clientX-drag.x),drag.c.y-(e.clientY-drag.y),zoom);center={lat:Math.max(-85,Math.min(85,p.lat)),lon:p.lon};saveState();render();};"
                + "function endPointer(e){pointers.delete(e.pointerId);if(pointers.size<2)pinch=null;if(pointers.size===1){let p=[...pointers.values()][0];drag={x:p.x,y:p.y,c:project(center.lat,center.lon,zoom)};}else{drag=null;}}"
                + "map.onpointerup=endPointer;map.onpointercancel=endPointer;map.onclick=()=>{selectedPopup=null;if(popup){popup.remove();popup=null;}};"
                + "window.belletoUpdate=(nextSpots,nextStation)=>{spots=Array.isArray(nextSpots)?nextSpots:[];station=nextStation||{};render();};window.belletoRender=render;function escapeHtml(v){return String(v||'').replace(/[&<>'\"]/g,c=>({'&':'&amp;','<':'&lt;','>':'&gt;',\"'\":'&#39;','\"':'&quot;'}[c]));}render();"
                + "</script></body></html>";
    }

    /**
     * Renders the page at most once per distinct view size. For example, a 1080x900 layout before
     * loading returns at the pageLoaded check, so onPageFinished later renders it, and a repeat of
     * 1080x900 then returns at the size check.
     */
    private void requestSizedRender() {
        if (!pageLoaded || getWidth() <= 0 || getHeight() <= 0 || sizedRenderPosted) return;
        int width = getWidth();
        int height = getHeight();
        if (width == lastSizedRenderWidth && height == lastSizedRenderHeight) return;
        sizedRenderPosted = true;
        // Deferred to the next animation frame, so several size events in one frame lead to a
        // single render.
        postOnAnimation(() -> {
            sizedRenderPosted = false;
            // The size is read again because it may change between posting and running.
            int currentWidth = getWidth();
            int currentHeight = getHeight();
            if (!pageLoaded || currentWidth <= 0 || currentHeight <= 0) return;
            lastSizedRenderWidth = currentWidth;
            lastSizedRenderHeight = currentHeight;
            sizedRenderCount++;
            evaluateJavascript("if(window.belletoRender){window.belletoRender();}", null);
            // Asks the view to redraw so the re-rendered page shows without waiting for another
            // draw.
            invalidate();
        });
    }

    /**
     * Lets tests check how many sized renders ran.
     */
    int sizedRenderCountForTest() {
        return sizedRenderCount;
    }

    boolean pageLoadedForTest() {
        return pageLoaded;
    }

    private static String jsString(String value) {
        if (value == null) return "";
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled. Line
        // breaks become spaces because a single-quoted literal cannot span lines.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", " ")
                .replace("\n", " ");
    }
}
