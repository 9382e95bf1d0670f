#!/usr/bin/env bash
# Joins the Android pieces for Maven (see README): unpacks the AARs that dependency:copy-dependencies left in
# target/aar, puts their classes on the class path, links all resources with Debian's aapt into R classes and
# target/android/resources.ap_, writes Robolectric's test_config.properties, and makes the stand-in cloud's
# certificate and hosts file (every cloud host name -> 127.0.0.1, or the loopback address given).
set -euo pipefail
FRAMEWORK=$1
ADDRESS=${2:-127.0.0.1}
T=target
mkdir -p $T/classes $T/test-classes $T/android $T/generated-sources/r $T/test-config/com/android/tools $T/standin
unpack() # $1 = aar folder, $2 = classes folder
{
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d=$T/aar-x/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            mkdir -p "$d"
            (cd "$d" && jar xf "$OLDPWD/$aar")
            if [ -d "$d/res" ]; then
                find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
                    -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
                find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            fi
        fi
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -e "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j")
        done
        rm -rf "$2/META-INF/MANIFEST.MF"
    done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes

resdirs=(-S src/main/res)
pkgs=()
for d in $T/aar-x/*/; do
    [ -d "$d/res" ] && resdirs+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${resdirs[@]}" "${assets[@]}" -J $T/generated-sources/r --extra-packages "$extra" -F $T/android/resources.ap_

cat > $T/test-config/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.quarara.combiview
EOT

HOSTS="api.camservice.example balancer.sensorcloud.example balancer.video-cloud.example balancer.videocloud.example video-gateway.example"
if [ ! -e $T/standin/standin.p12 ]; then
    san=$(printf 'dns:%s,' $HOSTS)
    keytool -genkeypair -keystore $T/standin/standin.p12 -storetype PKCS12 -storepass standin -keypass standin \
        -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=${san%,}" >/dev/null 2>&1
fi
for h in $HOSTS; do echo "$ADDRESS $h"; done > $T/standin/hosts
