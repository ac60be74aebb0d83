#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs, puts their classes on the class path and makes
# R for the app and every library with Debian's aapt, then tells Robolectric where the app is.
set -euo pipefail
t=target
res=(-S src/main/res)
packages=()
mkdir -p $t/classes $t/test-classes/com/android/tools $t/r
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $(basename "$dir") in monitor-*|espresso-*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d $classes
  done
  if [ -d "$dir/res" ]; then
    # aapt 10 rejects a format on attributes that the framework defines already.
    sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$dir"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J $t/r -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.pelridor.tv
EOF
