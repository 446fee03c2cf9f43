#!/usr/bin/env bash
# Android's part of the build, which Maven runs before compiling: puts the AARs' classes on the class
# path, compiles and links every resource with aapt2 (R classes for the libraries, the resources apk,
# merged assets), writes Robolectric's test_config.properties and makes the portal stand-in's key.
set -euo pipefail
cd "$(dirname "$0")"
t=target cap=node_modules/@capacitor/android/capacitor/src/main app=com.valnotix.consulenticaniegatti
rm -rf $t/aar $t/res $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/res $t/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
	d=$t/aar/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$d"
	for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
	[ -n "$(ls -A "$d"/res 2>/dev/null)" ] && aapt2 compile --dir "$d"/res -o $t/res/"$(basename "$d")".zip
	[ -s "$d"/R.txt ] && packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)
done
aapt2 compile --dir $cap/res -o $t/res/zz-capacitor.zip
aapt2 compile --dir src/main/res -o $t/res/zzz-app.zip
cp -r $cap/assets/. src/main/assets/. $t/assets/
# The app's R.java keeps its ids: aapt2 gives each resource the id that R.java holds for it.
awk -v p=$app '/class [a-z]+ /{type=$5} /static int/{name=$4; if (type == "style") gsub("_", ".", name);
	printf "%s:%s/%s = 0x%x\n", p, type, name, $6}' src/main/java/com/valnotix/consulenticaniegatti/R.java > $t/stable-ids.txt
aapt2 link -I $t/android-14.jar --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids $t/stable-ids.txt \
	$(printf -- '-R %s ' $t/res/*.zip) -A $t/assets --java $t/generated-sources/r --extra-packages $packages -o $t/resources.ap_ 2> >(grep -v "Unknown chunk type" >&2)
rm -r $t/generated-sources/r/com/valnotix
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=$app
EOF
[ -f $t/portal.p12 ] || keytool -genkeypair -keystore $t/portal.p12 -storetype PKCS12 -storepass portal-stub -alias portal \
	-keyalg RSA -validity 3650 -dname CN=portal.example -ext SAN=dns:portal.example 2>/dev/null
