#!/usr/bin/env bash
# Unpacks the aar/apklib packages that maven-dependency-plugin copied to target/deps,
# compiles src/main/res with Debian's aapt and generates R for the app and its libraries.
set -euo pipefail
deps=target/deps
for lib in abs vpi photoview monitor; do
  if [ ! -d "$deps/$lib" ]; then
    mkdir -p "$deps/$lib" && (cd "$deps/$lib" && jar xf "../$lib.zip")
  fi
done
# VPI's private hasDividerBeforeChildAt clashes with a hidden LinearLayout method of android-all.
sed -i 's/hasDividerBeforeChildAt/vpiHasDividerBeforeChildAt/g' "$deps/vpi/src/com/viewpagerindicator/IcsLinearLayout.java"
mkdir -p target/classes target/generated-sources/r
for lib in abs photoview; do
  (cd target/classes && jar xf "../deps/$lib/classes.jar")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$deps/abs/res" -S "$deps/vpi/res" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.actionbarsherlock:com.viewpagerindicator:com.torsavia.splashbanner2 \
  -J target/generated-sources/r -F target/resources.ap_
