#!/bin/bash
# Unpacks the AAR and apklib libraries and links the resources with Debian's aapt:
# R for the app and every library package, and the resources file Robolectric reads.
set -e
T=${1:-target}
rm -rf $T/lib $T/pulltorefresh $T/generated-sources/r
mkdir -p $T/lib $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=() PKGS=()
for aar in $T/aars/*.aar $T/aars/*.apklib; do
	name=$(basename "${aar%.*}")
	dir=$T/lib/$name
	unzip -qo "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		dest=$T/classes
		case $name in monitor|espresso-idling-resource) dest=$T/test-classes;; esac
		unzip -qo "$dir/classes.jar" -d "$dest"
	fi
	if [ -d "$dir/res" ] && [ "$name" != monitor ] && [ "$name" != espresso-idling-resource ]; then
		RES+=(-S "$dir/res")
		PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
# PullToRefresh comes as source; its GridView is replaced by stubs/ (it needs HeaderGridView).
mv $T/lib/library $T/pulltorefresh
rm $T/pulltorefresh/src/com/handmark/pulltorefresh/library/PullToRefreshGridView.java
RES=("${RES[@]/$T\/lib\/library/$T/pulltorefresh}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
	--extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=com.bellerio.fangsgou
PROPS
