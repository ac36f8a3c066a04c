#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and makes R and the
# resource APK with Debian's aapt.
set -euo pipefail
target=target
unpack() { # folder of AARs, classes folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        fi
        mkdir -p "$2"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    done
}
unpack $target/aar $target/classes
unpack $target/aar-test $target/test-classes

res=(-S src/main/res)
packages=()
for dir in $target/aar/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p $target/generated-sources/aapt
# The manifest merged as a host app's build does it: ${applicationId} becomes the app's package.
package="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)"
sed "s/\${applicationId}/$package/g" src/main/AndroidManifest.xml > $target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $target/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $target/generated-sources/aapt -F $target/resources.ap_
