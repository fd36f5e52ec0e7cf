#!/usr/bin/env bash
# The Android build steps that plain Maven has no plugin for, run in generate-sources:
# unpack the resolved aars onto the class path, make R and the resources apk with Debian's aapt,
# and build native-lib with the API base given as $1.
set -euo pipefail
cd "$(dirname "$0")/.."
api_base=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk

# build-classpath writes the lists with ':' between files and no trailing newline.
list() { tr ':' '\n' < "$1"; echo; }
main_aars=$(list $target/aars-main.txt | sed '/^$/d')
test_aars=$(list $target/aars-test.txt | sed '/^$/d' | grep -vxF -f <(echo "$main_aars") || true)

# Unpack every aar once; again (into clean class folders) when the list changes.
key=$(printf '%s\n--\n%s\n' "$main_aars" "$test_aars" | md5sum)
if [ "$(cat $target/aars/.key 2>/dev/null)" != "$key" ]; then
    rm -rf $target/aars $target/classes $target/test-classes
    mkdir -p $target/aars $target/classes $target/test-classes
    unpack() {
        local aar=$1 classes=$2 dir=$target/aars/$(basename "$1" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 knows no <id name="x"/> in values, nor "@id/x" used before it is defined.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
            find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        fi
        echo "$dir" >> $target/aars/order.txt
    }
    while read -r aar; do [ -n "$aar" ] && unpack "$aar" $target/classes; done <<< "$main_aars"
    while read -r aar; do [ -n "$aar" ] && unpack "$aar" $target/test-classes; done <<< "$test_aars"
    echo "$key" > $target/aars/.key
fi

# R for the app and for every library with resources, and the resources apk Robolectric reads.
res_args=(-S src/main/res)
packages=()
while read -r aar; do
    [ -n "$aar" ] || continue
    dir=$target/aars/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done <<< "$main_aars"
rm -rf $target/generated-sources/r
mkdir -p $target/generated-sources/r $target/android
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
    -I $framework --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $target/generated-sources/r -F $target/android/resources.ap_

# native-lib: SplashActivity.stringFromJNI returns the API base of this build.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $target/native
g++ -shared -fPIC -O2 -I "$java_home/include" -I "$java_home/include/linux" \
    -DAPI_BASE="\"$api_base\"" src/main/cpp/*.cpp -o $target/native/libnative-lib.so
