#!/bin/bash
# Builds the back end and runs its tests on a clean checkout.
set -e
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B verify
