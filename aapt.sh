#!/usr/bin/env bash
# Resource step of the build (Debian's aapt): puts each AAR's classes on the class path, links the app's,
# Capacitor's and every AAR's resources into one package, writes their R classes and Robolectric's test config.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt v1 reads <id name="x"/> only in the form <item type="id" name="x"/>
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # the first commit holds androidx.viewpager's R
  [ "$pkg" = androidx.viewpager ] || pkgs+=("$pkg")
done
rm -rf target/assets && mkdir -p target/generated-sources/r target/assets target/test-classes/com/android/tools
cp -r src/main/assets/. $cap/assets/. target/assets/
cp node_modules/@capacitor/core/dist/capacitor.js target/assets/public/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/fairfare.ap_ -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/fairfare.ap_
android_merged_assets=$PWD/target/assets
android_custom_package=as.komasi.fairfare
END
