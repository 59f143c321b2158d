#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path (target/classes),
# then makes R and the resource table with Debian's aapt, and Robolectric's test_config.properties.
set -e
T="$1"; FW="$2"; B="$(pwd)"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-config/com/android/tools"
EXTRA_RES=""; EXTRA_PKG=""
for a in "$T"/aar/*.aar; do
  [ -e "$a" ] || continue
  d="${a%.aar}"
  if [ ! -d "$d" ]; then mkdir -p "$d" && (cd "$d" && unzip -qo "$a"); fi
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
  case "$(basename "$d")" in
    core-[0-9]*)
      # Debian's framework-res predates android:lStar, which androidx.core only declares as an attribute.
      [ -d "$d/res-aapt" ] || { cp -r "$d/res" "$d/res-aapt" && sed -i '/name="android:lStar"/d' "$d/res-aapt/values/values.xml"; }
      EXTRA_RES="$EXTRA_RES -S $d/res-aapt"; EXTRA_PKG="$EXTRA_PKG:androidx.core";;
    library-*|play-services-basement-*)
      if [ -d "$d/res" ]; then
        EXTRA_RES="$EXTRA_RES -S $d/res"
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        EXTRA_PKG="$EXTRA_PKG:$p"
      fi;;
  esac
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $EXTRA_RES \
  ${EXTRA_PKG:+--extra-packages ${EXTRA_PKG#:}} -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-config/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.dalriren.cosmos_sync
P
