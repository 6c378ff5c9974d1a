#!/bin/bash
# Build step run by Maven: unpacks the AARs that Maven copied to target/aars, puts their classes on
# the class path (target/classes) and makes R (for the app and every AAR package) and the linked
# resources with Debian's aapt.
set -e
mkdir -p target/classes target/generated-sources/r
res=()
packages=android.support.v7.appcompat
for file in target/aars/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" classes.jar AndroidManifest.xml 'res/*' -d "$aar" || [ $? = 11 ]
    unzip -qo "$aar/classes.jar" -d target/classes -x 'META-INF/*' || [ $? = 11 ]
    if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
