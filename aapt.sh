#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, puts their classes on the
# class path (target/classes) and builds R (the app's and every AAR's) and target/resources.ap_
# with Debian's aapt.
set -e
aar=target/aar
mkdir -p target/classes target/generated-sources/r
res=""
pkgs=""
for f in "$aar"/*.aar; do
  d="${f%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "../$(basename "$f")")
    # aapt v1 does not know <id name="..."/>
    [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
  fi
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../aar/$(basename "$d")/classes.jar")
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs="$pkgs${pkgs:+:}$p"
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_
