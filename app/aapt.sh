#!/usr/bin/env bash
# Builds R (for the app and each library package) and the resource APK that Robolectric loads, with Debian's aapt v1.
# Usage: aapt.sh APP_DIR LIBS_RES_DIR OUT_DIR
set -eu
app=$1 libres=$2 out=$3
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/r" "$out/resources.ap_"
mkdir -p "$out/lstar/res/values" "$out/r"
# The API-29 framework-res lacks android:lStar (used by core >= 1.7): a tiny second include package declares it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > "$out/lstar/res/values/attrs.xml"
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -F "$out/lstar/lstar.apk"
sources=()
for d in "$libres"/*/; do sources+=(-S "$d"); done
# androidx.cardview's R is committed (src/main/java/androidx/cardview/R.java, ids pinned by res/values/public.xml).
packages=$(tr ':' '\n' < "$libres/packages.txt" | grep -vx androidx.cardview | paste -sd:)
aapt package -f -m --auto-add-overlay -J "$out/r" -M "$app/src/main/AndroidManifest.xml" -S "$app/src/main/res" "${sources[@]}" \
    --extra-packages "$packages:com.beldaren.remonlineowner" -I "$framework" -I "$out/lstar/lstar.apk" \
    -F "$out/resources.ap_" 2>&1 | grep -v '^ResourceType W' || true
test -f "$out/r/com/beldaren/remonlineowner/R.java"
