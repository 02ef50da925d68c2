#!/usr/bin/env bash
# Run by Maven (pom.xml) after it copies the AARs to target/aar: puts their classes on the class path
# (unzipped into target/classes) and compiles the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/resources.ap_ (read by Robolectric) and R classes in target/r.
set -euo pipefail
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S "$cap/res")
packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -f "$dir/res/values/values.xml" ]; then
        # aapt v10 reads <id> only as an item, and knows no android:lStar (API 31).
        sed -i -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' "$dir/res/values/values.xml"
    fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
    -F resources.ap_ -J r --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
