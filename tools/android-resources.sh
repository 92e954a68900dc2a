#!/bin/bash
# Android resources for the Maven build (pom.xml runs this in generate-sources).
# Unpacks the aars listed by maven-dependency-plugin, puts their classes.jar contents beside the app's classes
# (test aars beside the test classes), runs Debian's aapt (aapt1) once over the app's res and the aars' res to
# make R.java for the app and every aar package plus the resource apk, and writes Robolectric's
# com/android/tools/test_config.properties on the test classpath.
# Usage: android-resources.sh <project dir> <build dir> <classes dir> <test classes dir>
set -euo pipefail
base=$1 build=$2 classes=$3 test_classes=$4
framework=/usr/share/android-framework-res/framework-res.apk
gen=$build/generated-sources/r
apk=$build/resources.ap_

# unpack <aar> -> prints the unpacked dir; an aar is unpacked once (its file name carries its version)
unpack() {
	local dir=$build/aar/$(basename "$1" .aar)
	if [ ! -d "$dir" ]; then
		rm -rf "$dir.tmp" && mkdir -p "$dir.tmp" && unzip -q "$1" -d "$dir.tmp" && mv "$dir.tmp" "$dir"
	fi
	echo "$dir"
}

# classes <aar dir> <classes dir>: -u writes only what is missing or older
classes() {
	mkdir -p "$2"
	if [ -f "$1/classes.jar" ]; then unzip -qou "$1/classes.jar" -d "$2"; fi
}

# The three things aapt1 rejects in resources made by aapt2, rewritten in a copy of the aar's res:
# <id name="x"/> in values; a format on an android: attr in a declare-styleable; "@id/x" before x is declared.
fix_res() {
	local res=$build/aar-res/$(basename "$1")
	if [ ! -d "$res" ]; then
		rm -rf "$res.tmp" && mkdir -p "$(dirname "$res")" && cp -r "$1/res" "$res.tmp"
		find "$res.tmp" -path '*/values*/*.xml' -exec sed -i -E \
			-e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
			-e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
			-e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
		find "$res.tmp" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
		mv "$res.tmp" "$res"
	fi
	echo "$res"
}

res_args=(-S "$base/src/main/res")
packages=()
for aar in $(tr ':' ' ' < "$build/aars.txt"); do
	dir=$(unpack "$aar")
	classes "$dir" "$classes"
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	# The old support library: classes and R only; its res clash with AndroidX's in aapt1.
	case ${packages[-1]} in android.support.*) continue ;; esac
	if [ -d "$dir/res" ]; then res_args+=(-S "$(fix_res "$dir")"); fi
done
for aar in $(tr ':' ' ' < "$build/test-aars.txt"); do
	classes "$(unpack "$aar")" "$test_classes"
done

assets_args=()
if [ -d "$base/src/main/assets" ]; then assets_args=(-A "$base/src/main/assets"); fi

# aapt again only when an input is newer than the last apk (or this script changed)
if [ ! -f "$apk" ] || [ ! -d "$gen" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "${assets_args[@]:1}" \
		"$build/aar-res" "$build/aars.txt" "$0" -newer "$apk" -print -quit 2>/dev/null)" ]; then
	rm -rf "$gen" && mkdir -p "$gen"
	aapt package -f -m --auto-add-overlay \
		-M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets_args[@]}" \
		-I "$framework" -J "$gen" -F "$apk.tmp" \
		--extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
	mv "$apk.tmp" "$apk"
fi

mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.dordafen.metro
PROPERTIES
